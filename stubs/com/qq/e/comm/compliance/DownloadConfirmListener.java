// Stand-in for the GDT ad SDK's download-confirm listener type (ad services are not rebuilt).
package com.qq.e.comm.compliance;

public interface DownloadConfirmListener {
}
