package com.zennobex.HyperJGX;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JNIFile {

	/**
	 * Returned to callers as a plain Object. retCode is 0 with data set on success, stays -1 when
	 * nothing was found or the prefix is not recognised, and is -2 when reading failed.
	 */
	public static class FileStub {
		int retCode;
		byte[] data;

		FileStub() {
			retCode = -1;
			data = null;
		}
	}

	public static int writeFileSync(String fname, byte[] data) {

		if (fname.startsWith("file://")) {
			try (FileOutputStream fstm = new FileOutputStream(fname.substring(7))) {
				fstm.write(data);
				return 0;
			} catch (Exception fe) {
				fe.printStackTrace();
			}
		}
		return -1;
	}

	public static Object readFileSync(String fname) {

		FileStub stub = new FileStub();

		int pos;
		pos = fname.indexOf("?");
		if (pos >= 0)
			fname = fname.substring(0, pos);
		pos = fname.indexOf(";");
		if (pos >= 0)
			fname = fname.substring(0, pos);
		pos = fname.indexOf("#");
		if (pos >= 0)
			fname = fname.substring(0, pos);

		if (fname.startsWith("res://")) {
			Class<HyperJGX> c = HyperJGX.class;
			fname = "/com/" + fname.substring(6);

			InputStream in = c.getResourceAsStream(fname);
			if (in == null) {
				stub.retCode = -1;
			} else {
				try {
					// Reads 256 bytes at a time until read returns -1, so a resource of any length
					// is collected whole.
					byte[] buf = new byte[256];
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					int len;
					do {
						len = in.read(buf);
						if (len > 0)
							stream.write(buf, 0, len);
					} while (len >= 0);
					byte[] data = stream.toByteArray();
					stream.close();
					// After this close the stream is set to null, so the finally block closes it
					// only when an IOException skipped that step.
					in.close();
					in = null;

					stub.retCode = 0;
					stub.data = data;
				} catch (IOException e) {
					stub.retCode = -2;
					stub.data = null;
				} finally {
					if (null != in) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}
			}
		} else if (fname.startsWith("file://")) {
			try (FileInputStream fstm = new FileInputStream(fname.substring(7))) {
				// The buffer is sized from available() and filled by a single read call.
				byte[] fdata = new byte[fstm.available()];
				fstm.read(fdata);

				stub.retCode = 0;
				stub.data = fdata;
			} catch (Exception fe) {
				fe.printStackTrace();
				stub.retCode = -2;
				stub.data = null;
			}
		}

		return stub;
	}

}
