package net.alnetro.lexy.store;

/**
 * Display colour of a PM2.5 value (μg/m³) by air quality band.
 */
public class PmColorMapper {

	/**
	 * Upper bounds are inclusive: 35 gives #00c800, 36 gives #e6c800; values below zero fall in
	 * the first band.
	 */
	public static String getPm25Color(int pm25) {
		if (pm25 <= 35)
			return "#00c800"; // 优
		if (pm25 <= 75)
			return "#e6c800"; // 良
		if (pm25 <= 115)
			return "#ff7e00"; // 轻度污染
		if (pm25 <= 150)
			return "#ff0000"; // 中度污染
		if (pm25 <= 250)
			return "#99004c"; // 重度污染
		return "#7e0023"; // 严重污染
	}
}
