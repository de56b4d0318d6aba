/*
 * Holds a Bluetooth socket and its streams, and turns activity and permission results into one
 * reply each on pending callbacks. Request 903 handles a picked image and request 902 a camera
 * capture: each decodes a Bitmap, encodes it as a JPEG data URI with encodeBitmap and replies
 * through resultCallback, or replies an empty string on cancel or failure. resultCallback, and
 * photoFile for the camera, must be set before the result arrives, because they are read only
 * then. permissionCallback gets a boolean for request 901.
 */
package com.privimex.jaastaller_android;

import android.bluetooth.BluetoothSocket;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.BaseBundle;
import android.util.Base64;

import activity.PermissionActivity;

import app.bridge.NativeChannelHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import callback.ResultCallback;

public final class MainActivity extends PermissionActivity {
	public final String channelName = "com.privimex.jaastaller/bt";
	public final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

	/**
	 * Connection state that closeConnection releases and resets to null together.
	 */
	public BluetoothSocket socket;
	public InputStream inputStream;
	public OutputStream outputStream;

	public File photoFile;
	/**
	 * Pending reply for results 902 and 903; every handled result clears it, so it is answered at
	 * most once.
	 */
	public ResultCallback resultCallback;
	public ResultCallback permissionCallback;

	@Override
	protected void configureChannels() {
		setMethodCallHandler(channelName, new NativeChannelHandler(this));
	}

	/**
	 * Each close has its own try, so one failure does not stop the others. The fields are nulled
	 * regardless, so calling this with nothing open only resets them.
	 */
	public final void closeConnection() {
		try {
			InputStream stream = this.inputStream;
			if (stream != null) {
				stream.close();
			}
		} catch (Exception e1) {
		}

		try {
			OutputStream stream = this.outputStream;
			if (stream != null) {
				stream.close();
			}
		} catch (Exception e2) {
		}

		try {
			BluetoothSocket bt = this.socket;
			if (bt != null) {
				bt.close();
			}
		} catch (Exception e3) {
		}

		this.inputStream = null;
		this.outputStream = null;
		this.socket = null;
	}

	// Perkecil gambar ke sisi terpanjang 1080 piksel, lalu kodekan sebagai data URI JPEG base64.
	public static String encodeBitmap(MainActivity activity, Bitmap bitmap) {
		int maxSize = 1080;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		Bitmap output = bitmap;

		// Only images with a side over 1080 are scaled, keeping aspect ratio: 4000x3000 gives
		// scale 0.27 and becomes 1080x810.
		if (width > maxSize || height > maxSize) {
			int largest = Math.max(width, height);
			float scale = (float) maxSize / (float) largest;

			int newWidth = (int) (width * scale);

			int newHeight = (int) (height * scale);

			// The int cast truncates, so 20000x10 gives height 10*0.054=0.54, which becomes 0;
			// clamping keeps both sides at least 1.
			if (newWidth < 1) {
				newWidth = 1;
			}

			if (newHeight < 1) {
				newHeight = 1;
			}

			output = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		output.compress(Bitmap.CompressFormat.JPEG, 82, stream);
		byte[] data = stream.toByteArray();

		String encoded = Base64.encodeToString(data, Base64.NO_WRAP);
		return "data:image/jpeg;base64," + encoded;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == 903) {
			InputStream stream = null;

			// Gambar yang dipilih dibaca dari URI hasil intent, lalu dikirim lewat callback sebagai data URI.
			try {
				// -1 is Activity.RESULT_OK; a cancel or a missing URI skips to the empty reply
				// after the try.
				boolean getDataSuccess = (resultCode == RESULT_OK && intent != null && intent.getData() != null);
				if (getDataSuccess) {
					ContentResolver contentResolver = this.getContentResolver();
					Uri intentData = intent.getData();
					InputStream inputStream = contentResolver.openInputStream(intentData);
					stream = inputStream;
					Bitmap bitmap = null;
					if (inputStream != null) {
						bitmap = BitmapFactory.decodeStream(inputStream);
					}
                    // The stream is closed before replying, whether or not decoding produced a
                    // bitmap.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception exceptionClose) {
                        }
                    }

		            ResultCallback callback = this.resultCallback;
		            if (bitmap != null) {
		            	// With no callback there is nobody to answer, but the field is still
		            	// cleared.
		            	if (callback == null) {
		            		this.resultCallback = null;
		            		return;
		            	}

		            	callback.success(encodeBitmap(this, bitmap));

		            	this.resultCallback = null;
		            	return;
		            }
		            
		            if (callback == null) {
		            	this.resultCallback = null;
		            	return;
		            }
		            
	    			// No stream could be opened or decodeStream returned null, so the reply is
	    			// empty.
	    			callback.success("");
	    			this.resultCallback = null;
	    			return;
				}
			} catch (Exception exception) {
			}

			// Reached on cancel, on missing data or after an exception inside the try.
			ResultCallback callback = this.resultCallback;
			if (callback != null) {
				// Kirim string kosong jika dibatalkan atau gagal membaca gambar.
				callback.success("");
			}
			this.resultCallback = null;
		} else if (requestCode == 902) {
			// Proses pengambilan gambar dari kamera setelah selesai mengambil gambar.
			Bitmap bitmap = null;

			if (resultCode == RESULT_OK) {
				try {
					// Coba baca file gambar terlebih dahulu.
					File file = this.photoFile;
					// A missing or zero-length file falls back to the thumbnail Bitmap in the
					// intent's "data" extra.
					boolean getPhotoFileSuccess = (file != null && file.exists() && file.length() > 0);
					if (getPhotoFileSuccess) {
						bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					} else {
						// Coba baca thumbnail yang disimpan dalam intent.
						Object imageBitmap = null;

						if (intent != null) {
							BaseBundle extras = intent.getExtras();
							if (extras != null) {
								imageBitmap = extras.get("data");
							}
						}

						// instanceof also rejects a null or non-Bitmap extra, leaving bitmap null.
						if (imageBitmap instanceof Bitmap) {
							bitmap = (Bitmap) imageBitmap;
						}
					}

					ResultCallback callback = this.resultCallback;
					if (bitmap != null) {
						if (callback != null) {
							callback.success(encodeBitmap(this, bitmap));
						}
					} else {
						if (callback != null) {
							callback.success("");
						}
					}

					// The photo file is deleted after the reply whether decoding worked or not.
					if (file != null) {
						try {
							file.delete();
						} catch (Exception exceptionDelete) {
						}
					}
		
					this.photoFile = null;
					this.resultCallback = null;
					return;
				} catch (Exception exception) {
				}
			}

			// Reached when the result was not OK or the try threw; replies empty and clears both
			// fields.
			ResultCallback callback = this.resultCallback;
			if (callback != null) {
				callback.success("");
			}
			this.photoFile = null;
			this.resultCallback = null;
		}
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 901) {
			boolean allGranted = grantResults.length > 0;

			// 0 is PERMISSION_GRANTED, and any other value makes the reply false. An empty
			// grantResults array (the request was interrupted or cancelled) makes it false too.
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
					break;
				}
			}

			ResultCallback callback = this.permissionCallback;
			if (callback != null) {
				callback.success(allGranted);
			}

			// Cleared so a later result cannot reply on the same callback.
			this.permissionCallback = null;
		}
	}
}
