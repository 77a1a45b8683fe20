/*
 * Turns a robot cleaner's track into a closed outline on a square grid, and separately scales
 * points to fit the screen. planPath chains three stages: findPassedRects collects the grid cells
 * the track crosses and stores the snapped bounds and starting corner in fields; walkBoundary
 * reads those fields and follows the outer edge of the cells, tagging each corner with the heading
 * used to reach it; closePath pushes each corner outward by step and joins the end to the start.
 * findPassedRects must therefore run before walkBoundary, and the walk heading is an instance
 * field kept between calls.
 */
package net.alnetro.lexy.path;

import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.bean.RobotCleanerTrackPoint;
import net.alnetro.lexy.store.DisplayUtils;

public class PathPlanner {

	/**
	 * Grid-snapped bounding box set by findPassedRects; addIfInBounds and shouldContinue reject
	 * anything outside it.
	 */
	private int minX = 0, maxX = 0;
	private int minY = 0, maxY = 0;
	/**
	 * x of the first source point with the smallest y; together with minY it fixes the corner
	 * where the boundary walk starts.
	 */
	private int startX = 0;

	/**
	 * Shift that fitToScreen adds to centre the scaled points; each call overwrites both values,
	 * including the initial 50.
	 */
	private float centerOffsetX = 0;
	private float centerOffsetY = 50;

	/**
	 * Top-most track point, set by findPassedRects; walkBoundary dereferences it, so
	 * findPassedRects has to run first.
	 */
	private Point firstPoint;

	// 网格的大小，以cm为单位
	private int gridSize = 50;
	/**
	 * Prototype cloned by newPointAt for cell and screen points.
	 */
	private RobotCleanerTrackPoint pointTemplate = new RobotCleanerTrackPoint(0, 0, 0);

	/**
	 * 前进方向：1 x正向，2 y正向，3 x负向，4 y负向
	 */
	private int direction = 1;

	/**
	 * Prototype cloned by createPoint for boundary corners that carry a heading index.
	 */
	private RobotCleanerTrackPoint indexPointTemplate = new RobotCleanerTrackPoint(0, 0, 0);
	/**
	 * Distance closePath moves each corner away from the cells.
	 */
	private int step = 10;

	/**
	 * Returns null for a null or empty track; a single-point track marks no cells, because cells
	 * are gathered from consecutive point pairs.
	 */
	public List<RobotCleanerTrackPoint> planPath(List<RobotCleanerTrackPoint> source) {
		if (null == source || 0 == source.size()) {
			return null;
		}

		// 找到path经过的栅格, 然后走一遍栅格边缘,再生成PathPoints
		return closePath(walkBoundary(findPassedRects(source)));
	}

	/**
	 * Returns new points and only reads the source points. The locals below shadow the grid bounds
	 * fields, so this method leaves findPassedRects's state alone.
	 */
	public List<RobotCleanerTrackPoint> fitToScreen(List<RobotCleanerTrackPoint> source) {
		if (null == source || 0 == source.size()) {
			return null;
		}

		List<RobotCleanerTrackPoint> result = new ArrayList<RobotCleanerTrackPoint>();

		float offsetX = 0, offsetY = 0;
		int maxX = source.get(0).x, minX = source.get(0).x;
		int maxY = source.get(0).y, minY = source.get(0).y;

		// 获取x和y的最小最大坐标
		int size = source.size();
		for (int i = 0; i < size; ++i) {
			RobotCleanerTrackPoint p = source.get(i);
			if (p.x < minX) {
				minX = p.x;
			}
			if (p.y < minY) {
				minY = p.y;
			}

			if (p.x > maxX) {
				maxX = p.x;
			}
			if (p.y > maxY) {
				maxY = p.y;
			}
		}
		Log.d("test", "minX: " + minX + " minY: " + minY + " maxX: " + maxX + " maxY: " + maxY);

		// Only negative minimums are shifted up to zero; positive minimums stay, so the extent
		// passed to computeScale is measured from 0, not from the minimum.
		if (minX < 0) {
			offsetX += Math.abs(minX);
		}
		if (minY < 0) {
			offsetY += Math.abs(minY);
		}
		Log.d("test", "offsetX: " + offsetX + " offsetY: " + offsetY);

		float screenWidth = DisplayUtils.getScreenWidth(LinkusApplication.getInstance());
		float screenHeight = DisplayUtils.getScreenHeight(LinkusApplication.getInstance());
		Log.d("test", "screenWidth: " + screenWidth + " screenHeight:" + screenHeight);

		// 可用区域：宽度取屏幕的4/5，高度取屏幕的1/3
		float heightSpace = screenHeight / 3.0f;
		// Example: a 1080x1920 screen gives a space of 864 by 640; a track 2000 wide and 500 tall
		// gives widthScale 0.432 and heightScale 1, so scale 0.432.
		float scale = computeScale((int) (offsetX + maxX), (int) (offsetY + maxY), 4.0f * screenWidth / 5.0f,
				heightSpace);

		for (int i = 0; i < size; ++i) {
			RobotCleanerTrackPoint p = source.get(i);

			// Shift first, then scale, then truncate to int.
			result.add(newPointAt((int) ((offsetX + p.x) * scale), (int) ((offsetY + p.y) * scale)));
		}

		int maxXTo = (int) ((offsetX + maxX) * scale);
		int maxYTo = (int) ((offsetY + maxY) * scale);

		Log.d("test", "maxXTo: " + maxXTo + " maxYTo: " + maxYTo);

		// Centres horizontally on the full width and vertically within 6/5 of heightSpace;
		// continuing the example, maxXTo 864 and maxYTo 216 give offsets 108 and 276.
		this.centerOffsetX = (screenWidth - maxXTo) / 2.0f;
		this.centerOffsetY = (6.0f * heightSpace / 5.0f - maxYTo) / 2.0f;
		Log.d("test", "offsetXTo: " + this.centerOffsetX);

		int resultSize = result.size();
		// Because the scaled extents never exceed 4/5 of the width or heightSpace, both offsets
		// stay positive; the new points are moved in place.
		for (int i = 0; i < resultSize; ++i) {
			RobotCleanerTrackPoint p = result.get(i);
			p.x = (int) (p.x + this.centerOffsetX);
			p.y = (int) (p.y + this.centerOffsetY);
		}

		return result;
	}

	/***
	 * 由最大和最小坐标的差值来计算比例，横向最大的距离，和纵向最大的距离，算出缩放比例，取最小的那个比例
	 */
	private float computeScale(int maxWidth, int maxHeight, float screenWidth, float screenHeight) {
		// Each axis keeps scale 1 unless its extent exceeds the space, so the result never
		// enlarges, and a zero extent leaves that axis at 1; the smaller scale wins so both axes
		// fit.
		float scale = 1f;
		Log.i("test", "maxWidth=" + maxWidth + " maxHeight=" + maxHeight + " screenWidth=" + screenWidth
				+ " screenHeight=" + screenHeight);
		float widthScale = 1f, heightScale = 1f;
		if (maxWidth > screenWidth) {
			widthScale = screenWidth / maxWidth;
		} 
		if (maxHeight > screenHeight) {
			heightScale = screenHeight / maxHeight;
		}
		
		 Log.d("test", "widthScale: " + widthScale + "  heightScale: " +  heightScale);
		 
		 if (widthScale < heightScale) {
			scale = widthScale;
		}else {
			scale = heightScale;
		}
		 Log.d("test", "scale: " + scale);
		return scale;

	}

	/***
	 * 查找划线时经过的方格点
	 * 
	 * @param source
	 *            垂直y轴向下为正
	 * @return
	 */
	public List<RobotCleanerTrackPoint> findPassedRects(List<RobotCleanerTrackPoint> source) {
		if (null == source || 0 == source.size()) {

			return null;
		}

		LinkedHashSet<RobotCleanerTrackPoint> passedRects = new LinkedHashSet<RobotCleanerTrackPoint>();

		// Bounds and start corner restart from the first point and are overwritten on every call.
		minX = source.get(0).x;
		maxX = source.get(0).x;

		minY = source.get(0).y;
		maxY = source.get(0).y;

		startX = source.get(0).x;

		for (int i = 0; i < source.size(); ++i) {
			RobotCleanerTrackPoint p = source.get(i);
			if (p.x < minX) {
				minX = p.x;
			}
			if (p.y < minY) {
				minY = p.y;
				// Strict less-than keeps the first point with the smallest y when several share
				// it.
				startX = p.x;
			}

			if (p.x > maxX) {
				maxX = p.x;
			}
			if (p.y > maxY) {
				maxY = p.y;
			}
		}
		// 记录第一个点
		firstPoint = new Point(startX, minY);
		Log.d("test", "pointFirst :" + firstPoint.toString());
		Log.d("test", "minX :" + minX + " maxX :" + maxX + " minY :" + minY + " maxY :" + maxY);

		// Snaps the box outward to the grid: minX 130 becomes 100, maxX 180 becomes 200, and an
		// exact multiple such as 200 becomes 250. Java's % keeps the sign, so negative values snap
		// toward zero (-30 becomes 0).
		minX = minX - minX % gridSize;
		maxX = maxX - maxX % gridSize + gridSize;

		minY = minY - minY % gridSize;
		maxY = maxY - maxY % gridSize + gridSize;

		Log.d("test", "findPassedRects minX :" + minX + " maxX :" + maxX + " minY :" + minY + " maxY :" + maxY);

		int count = source.size();
		// Each pass covers the segment from point i to i+1; every cell is keyed by its top-left
		// corner.
		for (int i = 0; i < count; ++i) {
			if (i + 1 >= count)
				break; // i是最后一个点时

			RobotCleanerTrackPoint p1 = source.get(i);
			RobotCleanerTrackPoint p2 = source.get(i + 1);

			int currentX = p1.x - p1.x % gridSize; // 舍去末尾部分，用来做起点
			int currentY = p1.y - p1.y % gridSize;
			int nextX = p2.x - p2.x % gridSize;
			int nextY = p2.y - p2.y % gridSize;

			// 添加p1所在的方格
			addIfInBounds(passedRects, currentX, currentY);

			// 垂直
			if (p2.x - p1.x == 0) {
				// Vertical segment: steps one cell at a time along y toward p2's cell, adding each
				// one.
				if (p1.y < p2.y) {
					while (currentY < nextY) {
						currentY = currentY + gridSize;

						addIfInBounds(passedRects, currentX, currentY);
					}
				} else {
					while (currentY > nextY) {
						currentY = currentY - gridSize;

						addIfInBounds(passedRects, currentX, currentY);
					}
				}
				// 水平
			} else if (p2.y - p1.y == 0) {
				// Horizontal segment: the same stepping along x.
				if (p1.x < p2.x) {
					while (currentX < nextX) {
						currentX = currentX + gridSize;

						addIfInBounds(passedRects, currentX, currentY);
					}
				} else {
					while (currentX > nextX) {
						currentX = currentX - gridSize;

						addIfInBounds(passedRects, currentX, currentY);
					}
				}
			} else {
				// 求斜率和截距
				double k = ((float) p2.y - p1.y) / ((float) p2.x - p1.x);
				// Diagonal segment on y = kx + b: each horizontal grid line crossed gives a cell
				// from the x where the line meets it, then each vertical grid line gives one from
				// the y there. Example, grid 50, (20,20) to (120,70): k 0.5, b 10; y=50 gives x
				// 80, cell (50,50); x=50 gives y 35, cell (50,0); x=100 gives y 60, cell (100,50).
				double b = p1.y - p1.x * k;

				// 循环画方格，两个点之间的方格，求出点就可以了
				if (p1.y < p2.y) {
					while (currentY < nextY) {
						currentY = currentY + gridSize;

						int x = (int) ((currentY - b) / k);
						int temp_x = x - x % gridSize;

						addIfInBounds(passedRects, temp_x, currentY);
					}

					if (p1.x < p2.x) {
						while (currentX < nextX) {
							currentX = currentX + gridSize;

							int y = (int) (k * currentX + b);
							int temp_y = y - y % gridSize;

							addIfInBounds(passedRects, currentX, temp_y);
						}
					} else {
						// Moving left, y is taken on the current left edge before stepping, and
						// the cell left of that edge is added.
						while (currentX > nextX) {
							int y = (int) (k * currentX + b);
							int temp_y = y - y % gridSize;

							addIfInBounds(passedRects, currentX - gridSize, temp_y);

							currentX = currentX - gridSize;
						}
					}

				} else {
					// Moving up, x is taken on the current row's top line before stepping, and
					// that row's cell is added.
					while (currentY > nextY) {
						int x = (int) ((currentY - b) / k);
						int temp_x = x - x % gridSize;

						addIfInBounds(passedRects, temp_x, currentY);

						currentY = currentY - gridSize;
					}

					if (p1.x < p2.x) {
						while (currentX < nextX) {
							currentX = currentX + gridSize;

							int y = (int) (k * currentX + b);
							int temp_y = y - y % gridSize;

							// Here y is taken on the new vertical line after stepping, but the
							// cell left of that line is added.
							addIfInBounds(passedRects, currentX - gridSize, temp_y);
						}
					} else {
						while (currentX > nextX) {
							int y = (int) (k * currentX + b);

							addIfInBounds(passedRects, currentX, y - y % gridSize);

							currentX = currentX - gridSize;
						}
					}
				}
			}

			// Adds p2's own cell whichever branch ran.
			addIfInBounds(passedRects, nextX, nextY);
		}
		// The output keeps the order in which cells were first added.
		return new ArrayList<RobotCleanerTrackPoint>(passedRects);
	}

	private void addIfInBounds(LinkedHashSet<RobotCleanerTrackPoint> list, int x, int y) {
		// Only cells whose corner lies inside the snapped box are kept.
		if (minX <= x && x <= maxX && minY <= y && y <= maxY) {
			RobotCleanerTrackPoint p = newPointAt(x, y);
			if (list.contains(p))
				return;

			list.add(p);
		}
	}

	private RobotCleanerTrackPoint newPointAt(int x, int y) {
		// Copies the template via clone and sets x and y; any other field comes from the template.
		RobotCleanerTrackPoint p = (RobotCleanerTrackPoint) pointTemplate.clone();
		p.x = x;
		p.y = y;
		return p;
	}

	/***
	 * 走一遍格子边沿,包含轨迹经过的和轨迹内的
	 * 
	 * @param passedRects
	 *            窄轨线路经过的方格的左上、右上、积分右下和左下点
	 * @return
	 */
	public List<RobotCleanerTrackPoint> walkBoundary(List<RobotCleanerTrackPoint> passedRects) {
		// Integer division snaps the start to its cell's top-left corner: firstPoint (130, 20)
		// gives (100, 0).
		int pX = firstPoint.x / gridSize * gridSize;
		int pY = firstPoint.y / gridSize * gridSize;
		Log.d("test", "第一个点 pX=" + pX + " pY=" + pY);

		LinkedHashSet<RobotCleanerTrackPoint> trackPoints = new LinkedHashSet<RobotCleanerTrackPoint>();
		// 把第一个点放在路径点的第一个
		RobotCleanerTrackPoint firstPoing = new RobotCleanerTrackPoint(0, pX, pY);
		trackPoints.add(firstPoing);

		// The walk's current vertex starts at that cell's top-right corner, one +x step from the
		// start point, which is recorded with index 0.
		RobotCleanerTrackPoint centerPoint = new RobotCleanerTrackPoint(pX + gridSize, pY);
		Log.d("test", "中心点 x=" + centerPoint.x + " y=" + centerPoint.y);

		trackPoints.add(new RobotCleanerTrackPoint(1, centerPoint.x, centerPoint.y));

		// centerPoint 作为当前位置，在走格子时被移动
		while (shouldContinue(centerPoint, pX, pY)) {
			// Each traceWall call moves the vertex along one grid edge; the loop stops on
			// returning to the start corner or on leaving the snapped box.
			traceWall(passedRects, trackPoints, centerPoint);
		}

		// Only when the walk closed, takes one more step out of the start corner so the final
		// heading is known.
		if (centerPoint.x == pX && centerPoint.y == pY) {
			traceWall(passedRects, trackPoints, centerPoint);
		}

		// The first point's index 0 is replaced by the last point's heading, so closePath can
		// offset it like the other corners.
		List<RobotCleanerTrackPoint> result = new ArrayList<RobotCleanerTrackPoint>(trackPoints);
		// 将返回值的第一个点和最后一个点的index设置成一样
		result.get(0).index = result.get(trackPoints.size() - 1).index;
		return result;
	}

	/*
	 * rects 防区，子区域 pointsList 点集合
	 */
	private void traceWall(List<RobotCleanerTrackPoint> rects,
			LinkedHashSet<RobotCleanerTrackPoint> pointsList, RobotCleanerTrackPoint currentPoint) {
		// The four cells around the vertex, each named by its top-left corner: topLeft lies
		// above-left of the vertex, bottomRight below-right.
		RobotCleanerTrackPoint topLeft = newPointAt(currentPoint.x - gridSize, currentPoint.y - gridSize);
		RobotCleanerTrackPoint topRight = newPointAt(currentPoint.x, currentPoint.y - gridSize);
		RobotCleanerTrackPoint bottomRight = newPointAt(currentPoint.x, currentPoint.y);
		RobotCleanerTrackPoint bottomLeft = newPointAt(currentPoint.x - gridSize, currentPoint.y);

		// Right-hand wall following with y growing downward: for the current heading, if the cell
		// ahead on the right is missing it turns right, if the cell ahead on the left is also
		// filled it turns left, otherwise it goes straight. The new heading stays in the direction
		// field for the next call and the next walk.
		switch (direction) {
		case 1: // x正向
			if (rects.contains(bottomRight)) {
				if (rects.contains(topRight)) {
					direction = 4;
					addMove(pointsList, direction, currentPoint.x, currentPoint.y - gridSize, currentPoint);
				} else {
					direction = 1;
					addMove(pointsList, direction, currentPoint.x + gridSize, currentPoint.y, currentPoint);
				}
			} else {
				direction = 2;
				addMove(pointsList, direction, currentPoint.x, currentPoint.y + gridSize, currentPoint);
			}
			break;

		case 2: // y正向
			if (rects.contains(bottomLeft)) {
				if (rects.contains(bottomRight)) {
					direction = 1;
					addMove(pointsList, direction, currentPoint.x + gridSize, currentPoint.y, currentPoint);
				} else {
					direction = 2;
					addMove(pointsList, direction, currentPoint.x, currentPoint.y + gridSize, currentPoint);
				}
			} else {
				direction = 3;
				addMove(pointsList, direction, currentPoint.x - gridSize, currentPoint.y, currentPoint);
			}
			break;

		case 3: // x负向
			if (rects.contains(topLeft)) {
				if (rects.contains(bottomLeft)) {
					direction = 2;
					addMove(pointsList, direction, currentPoint.x, currentPoint.y + gridSize, currentPoint);
				} else {
					direction = 3;
					addMove(pointsList, direction, currentPoint.x - gridSize, currentPoint.y, currentPoint);
				}

			} else {
				direction = 4;
				addMove(pointsList, direction, currentPoint.x, currentPoint.y - gridSize, currentPoint);
			}
			break;

		case 4: // y负向
			if (rects.contains(topRight)) {
				if (rects.contains(topLeft)) {
					direction = 3;
					addMove(pointsList, direction, currentPoint.x - gridSize, currentPoint.y, currentPoint);
				} else {
					direction = 4;
					addMove(pointsList, direction, currentPoint.x, currentPoint.y - gridSize, currentPoint);
				}
			} else {
				direction = 1;
				addMove(pointsList, direction, currentPoint.x + gridSize, currentPoint.y, currentPoint);
			}
			break;
		}
	}

	/*
	 * index 1 x正向，2 y正向，3 x负向，4 y负向。
	 */
	private void addMove(LinkedHashSet<RobotCleanerTrackPoint> pointsList, int index, int x, int y,
			RobotCleanerTrackPoint currentPoint) {
		// Records the corner with the heading that reached it, then moves the shared vertex there;
		// traceWall relies on this to advance the walk.
		pointsList.add(createPoint(index, x, y));
		currentPoint.x = x;
		currentPoint.y = y;
	}

	private RobotCleanerTrackPoint createPoint(int index, int x, int y) {
		// Like newPointAt, but also sets the heading index.
		RobotCleanerTrackPoint p = (RobotCleanerTrackPoint) indexPointTemplate.clone();
		p.index = index;
		p.x = x;
		p.y = y;
		return p;
	}

	private boolean shouldContinue(RobotCleanerTrackPoint point, int startX, int startY) {
		boolean closeFlag = (point.x == startX && point.y == startY);
		// The box check ends a walk that leaves the grid; reaching the start corner ends a normal
		// walk.
		boolean boundaryFlag = (point.x >= minX && point.y >= minY && point.x <= maxX && point.y <= maxY);
		return boundaryFlag && !closeFlag;
	}

	/***
	 * 闭合点，通过方向偏移闭合路径
	 * 
	 * @param trackPoints
	 * @return
	 */
	public List<RobotCleanerTrackPoint> closePath(List<RobotCleanerTrackPoint> trackPoints) {
		// Edits the given list's points in place and returns the same list; null or empty input
		// gives null.
		if (null == trackPoints || 0 == trackPoints.size()) {

			return null;
		}

		int count = trackPoints.size();
		for (int i = 0; i < count; ++i) {
			if (i + 1 >= count)
				break; // i是最后一个点时

			RobotCleanerTrackPoint currentPoint = trackPoints.get(i);
			RobotCleanerTrackPoint nextPoint = trackPoints.get(i + 1);

			// Each point moves according to its own heading and the next point's heading; only the
			// next point's index is read, so earlier shifts do not change later decisions.
			offsetByDirection(currentPoint, nextPoint);
		}

		// Copies the already shifted first point onto the last point so the outline closes
		// exactly.
		RobotCleanerTrackPoint lastPoint = trackPoints.get(count - 1);
		RobotCleanerTrackPoint firstPoint = trackPoints.get(0);
		lastPoint.x = firstPoint.x;
		lastPoint.y = firstPoint.y;

		return trackPoints;
	}

	private void offsetByDirection(RobotCleanerTrackPoint p1, RobotCleanerTrackPoint p2) {
		// index 1 x正向，2 y正向，3 x负向，4 y负向。
		if (p1.index == 1) {
			// Each corner moves step units away from the cells along both its incoming and
			// outgoing edge, the cells being on the right: heading 1 then 1 moves the point to y -
			// 10, and 1 then 2, a right turn, moves it to x + 10, y - 10. Pairs not handled here,
			// such as reversals or index 0, leave the point unchanged.
			if (p2.index == 1) {
				p1.x = p1.x;
				p1.y = p1.y - step;
			} else if (p2.index == 2) {
				p1.x = p1.x + step;
				p1.y = p1.y - step;
			} else if (p2.index == 4) {
				p1.x = p1.x - step;
				p1.y = p1.y - step;
			}
		} else if (p1.index == 2) {
			if (p2.index == 1) {
				p1.x = p1.x + step;
				p1.y = p1.y - step;
			} else if (p2.index == 2) {
				p1.x = p1.x + step;
				p1.y = p1.y;
			} else if (p2.index == 3) {
				p1.x = p1.x + step;
				p1.y = p1.y + step;
			}
		} else if (p1.index == 3) {
			if (p2.index == 2) {
				p1.x = p1.x + step;
				p1.y = p1.y + step;
			} else if (p2.index == 3) {
				p1.x = p1.x;
				p1.y = p1.y + step;
			} else if (p2.index == 4) {
				p1.x = p1.x - step;
				p1.y = p1.y + step;
			}
		} else if (p1.index == 4) {
			if (p2.index == 1) {
				p1.x = p1.x - step;
				p1.y = p1.y - step;
			} else if (p2.index == 3) {
				p1.x = p1.x - step;
				p1.y = p1.y + step;
			} else if (p2.index == 4) {
				p1.x = p1.x - step;
				p1.y = p1.y;
			}

		}
	}

}
