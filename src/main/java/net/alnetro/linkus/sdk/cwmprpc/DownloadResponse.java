/*
 * Carries upgrade progress, supplying a Progress element as the body and DownloadResponse as the
 * name to the inherited serialization.
 */
package net.alnetro.linkus.sdk.cwmprpc;

/**
 * 固件升级状态<br>
 * status: 0 升级完成, 9800 开始升级, 9801 升级中, 9802 升级失败; 子设备为 10000, 19800, 19801, 19802<br>
 * progress: 0-100
 */
public class DownloadResponse extends BaseResponse {

	public int progress;

	@Override
	protected String contentXML() {
		return "<Progress>" + progress + "</Progress>";
	}

	public String toXML() {
		return toXML("DownloadResponse");
	}
}
