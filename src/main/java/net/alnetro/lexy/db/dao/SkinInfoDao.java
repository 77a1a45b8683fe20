/*
 * Persists SkinInfo records through an ORMLite Dao taken from an OrmHelper that the constructor
 * opens, and reads built-in skin versions from the app's assets. update and delete notify
 * registered SkinListeners afterwards on a TaskEngine thread, so callbacks arrive asynchronously.
 * loadSkinInfo keeps a per-device-type cache of parsed asset versions. close drops the Dao and
 * closes the helper, so the other methods belong before it; finalize calls it as well. Query
 * failures are printed and turned into empty lists, null or -1 instead of being thrown.
 */
package net.alnetro.lexy.db.dao;

import android.content.Context;
import android.content.res.AssetManager;

import com.j256.ormlite.dao.Dao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.bean.SkinInfo;
import net.alnetro.lexy.db.OrmHelper;
import net.alnetro.lexy.listener.SkinListener;
import net.alnetro.linkus.sdk.TaskEngine;

import org.json.JSONObject;

public class SkinInfoDao {

	private OrmHelper dbHelper;
	private CopyOnWriteArrayList<SkinListener> listeners;
	private Map<Integer, SkinInfo> skinCache;
	private Dao<SkinInfo, Long> dao;

	public SkinInfoDao() {
		super();
		this.dbHelper = new OrmHelper(LinkusApplication.getInstance());
		this.dao = dbHelper.getDao(SkinInfo.class);
		this.listeners = new CopyOnWriteArrayList<SkinListener>();
	}

	public void close() {
		// The dbHelper check makes repeated calls, such as an explicit close followed by finalize,
		// do nothing after the first.
		if (dbHelper != null) {
			dao = null;
			dbHelper.close();
			dbHelper = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	public void save(SkinInfo skinInfo) {
		try {
			// createOrUpdate inserts or updates by id; unlike update, it notifies no listener.
			dao.createOrUpdate(skinInfo);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<SkinInfo> getAll() {
		try {
			return dao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<SkinInfo>();
		}
	}

	public SkinInfo findMatch(SkinInfo example) {
		try {
			// ORMLite matches on every field of example that is not at its default value (null,
			// false, 0), joined with AND; only the first match is returned.
			List<SkinInfo> result = dao.queryForMatching(example);
			if (result != null && result.size() > 0) {
				return result.get(0);
			} else {
				return null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void update(SkinInfo skinInfo) {
		try {
			// Listeners are notified only when dao.update did not throw.
			dao.update(skinInfo);
			// 更新皮肤通知变更
			notifyUpdated(skinInfo);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public SkinInfo getById(long skinId) {
		try {
			return dao.queryForId(skinId);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 从assets读取内置皮肤的版本信息，读取失败时返回null
	 */
	public synchronized SkinInfo loadSkinInfo(Context context, int deviceType) {
		SkinInfo skinInfo = null;
		// The cache is created lazily; synchronized keeps concurrent callers from racing on it.
		if (skinCache == null) {
			skinCache = new HashMap<Integer, SkinInfo>();
		}
		if (skinCache.containsKey(deviceType)) {
			skinInfo = skinCache.get(deviceType);
		} else {
			skinInfo = new SkinInfo();
			skinInfo.device_type = deviceType;
			skinInfo.localUri = "file:///android_asset/" + deviceType + "/";
			AssetManager assetManager = context.getAssets();
			InputStream verionIs = null;
			InputStreamReader versionReader = null;
			BufferedReader versionBufferedReader = null;
			try {
				verionIs = assetManager.open(deviceType + "/version.txt");
				if (verionIs != null) {
					versionReader = new InputStreamReader(verionIs);
					try {
						versionBufferedReader = new BufferedReader(
								versionReader);
						StringBuffer versionStrBuffer = new StringBuffer();
						String line = null;
						// Lines are joined with no separator, so the file must hold one JSON
						// object with an integer skin_id and a string version; bad JSON or a
						// missing key makes the JSONObject constructor or a getter throw, and the
						// method returns null.
						while ((line = versionBufferedReader.readLine()) != null) {
							versionStrBuffer.append(line);
						}
						String versionStr = versionStrBuffer.toString();
						JSONObject versionObj = null;
						versionObj = new JSONObject(versionStr);
						if (versionObj != null) {
							long skinId = versionObj.getInt("skin_id");
							String version = versionObj.getString("version");
							skinInfo.skin_id = skinId;
							skinInfo.installedVersion = version;
							// Only fully parsed results are cached, so a failed read is retried on
							// the next call.
							skinCache.put(deviceType, skinInfo);
						}
					} catch (Exception e) {
						e.printStackTrace();
						skinInfo = null;
					}
				} else {
					skinInfo = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				skinInfo = null;
			} finally {
				// The streams close from the outermost wrapper inward, and each close failure is
				// printed separately.
				if (versionBufferedReader != null) {
					try {
						versionBufferedReader.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				if (versionReader != null) {
					try {
						versionReader.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				if (verionIs != null) {
					try {
						verionIs.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		return skinInfo;
	}

	public List<SkinInfo> listByDeviceType(int deviceType) {
		SkinInfo example = new SkinInfo();
		example.device_type = deviceType;
		try {
			List<SkinInfo> list = dao.queryForMatching(example);
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<SkinInfo>();
		}
	}

	public SkinInfo getDefaultForDeviceType(int deviceType) {
		SkinInfo example = new SkinInfo();
		example.device_type = deviceType;
		SkinInfo defaultSkin = null;
		try {
			List<SkinInfo> list = dao.queryForMatching(example);
			if (list != null && !list.isEmpty()) {
				// The first row flagged isDefault wins; with none flagged, the last row
				// queryForMatching returns is used, and an empty result gives null.
				for (SkinInfo skinInfo : list) {
					if (skinInfo.isDefault) {
						defaultSkin = skinInfo;
						break;
					}
				}
				if (defaultSkin == null) {
					defaultSkin = list.get(list.size() - 1);
				}
			}
			return defaultSkin;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	public SkinInfo getByDownloadId(long downloadId) {
		SkinInfo example = new SkinInfo();
		example.downloadId = downloadId;
		// Goes through findMatch, so a zero downloadId adds no condition of its own to the match.
		SkinInfo skin = findMatch(example);
		return skin;
	}

	public int delete(SkinInfo skinInfo) {
		try {
			// The return value is the number of rows removed, and -1 means the delete threw;
			// listeners are told through onSkinApplied.
			int delete = dao.delete(skinInfo);
			// 通知删除的皮肤
			notifyDeleted(skinInfo);
			return delete;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public void setDefault(SkinInfo skinInfo) {
		String table = SkinInfo.class.getSimpleName();
		try {
			// The isDefault flags of this device type are cleared before the chosen skin is saved, so
			// skinInfo.isDefault must already be true to leave exactly one default. The two
			// statements do not run in a transaction.
			dao.executeRaw("update " + table + " set isDefault=0 where device_type=?",
					String.valueOf(skinInfo.device_type));
			dao.update(skinInfo);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void notifyUpdated(final SkinInfo skinInfo) {
		// Listeners run on a TaskEngine thread; the copy-on-write list lets add and remove run
		// meanwhile.
		TaskEngine.getInstance().submit(new Runnable() {

			@Override
			public void run() {
				for (SkinListener listener : listeners) {
					listener.onSkinSelected(skinInfo);
				}
			}
		});
	}

	private void notifyDeleted(final SkinInfo skinInfo) {
		TaskEngine.getInstance().submit(new Runnable() {

			@Override
			public void run() {
				for (SkinListener listener : listeners) {
					listener.onSkinApplied(skinInfo);
				}
			}
		});
	}

	public void addListener(SkinListener listener) {
		if (listener != null) {
			// addIfAbsent keeps a listener from being registered twice; null is ignored.
			listeners.addIfAbsent(listener);
		}
	}

	public void removeListener(SkinListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

}
