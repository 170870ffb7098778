/*
 * Prepares a captured photo for the server and, for business-card shots, gathers text from it.
 * uploadPicture turns the photo upright using its EXIF orientation, writes a copy scaled to 720
 * pixels on the longer side, posts that copy, and reacts to the JSON reply by passing command
 * strings to Core.navJavascript. When Global.ocrMode is not "online", processOcr runs on-device
 * text recognition alongside the upload. The two meet through Global.ocrCount and
 * Global.ocrOutput: whichever of the upload reply and the recognition result arrives second sends
 * the combined data. getExifOrientation, rotate and getRotateMatrix are the shared orientation
 * helpers, while copyExif and removeLastChar stand alone.
 */
package com.talsarel.universalTradeshow2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.JsonObject;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class photoHandler {

	public static void uploadPicture(File pic) {
		Log.d("photoHandler","CALLED");

		String newPath = Global.filePath +  "/tempimgR.jpg";
		File resizedFile = new File(newPath);

		try {


			// Stored in Global.ocrRotation, which is reset to 0 once the resized copy is written.
			// Results built later in this method or in the recognition callback therefore carry
			// rotation 0, unless the resize step threw before the reset.
			Global.ocrRotation = getExifOrientation(pic.getAbsolutePath());
			Bitmap originalPhoto = BitmapFactory.decodeFile(pic.getAbsolutePath());


			Log.d("photoHandler", originalPhoto.getHeight() + " " + originalPhoto.getWidth());



			// When the orientation is 0, rotate hands back originalPhoto itself, so photo and
			// originalPhoto are the same bitmap. Otherwise rotate has already recycled
			// originalPhoto.
			Bitmap photo = rotate(Global.ocrRotation,originalPhoto);


			int width = photo.getWidth();
			int height = photo.getHeight();
			// The longer side becomes 720 and the shorter keeps the aspect ratio. Multiplying
			// before dividing means integer division loses only the remainder. For example,
			// 4000x3000 gives 720x540, 3000x4000 gives 540x720, and a square falls to the portrait
			// branch as 720x720.
			int resolution = 720;

			int newWidth;
			int newHeight;


			// If image is landscape
			if(width > height) {
				newWidth = resolution;
				newHeight = resolution*height/width;
			}
			// If image is portrait
			else {
				newWidth = resolution*width/height;
				newHeight = resolution;
			}

			// Filtering is off, so no bilinear smoothing is applied while scaling.
			Bitmap resized = Bitmap.createScaledBitmap(photo, newWidth, newHeight, false);

			try {
				// The resized copy always goes to the same tempimgR.jpg under Global.filePath at
				// JPEG quality 90, replacing the previous picture's copy. This is the file posted
				// below, while on-device OCR reads the original pic.
				try (FileOutputStream out = new FileOutputStream(resizedFile)) {
					resized.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.flush();
				}

				photo.recycle();
				originalPhoto.recycle();
				resized.recycle();


			} catch (Exception e) {
				Log.d("uploadPicture", "ErrorA: " + e.toString());
			}

			Global.ocrRotation = 0;

		} catch (Exception e) {
			Log.d("PhotoHandler", "File" + pic.getPath() + " not saved: "+ e.getMessage());
		}


		// Business-card pictures go to the OCR endpoint and anything else goes to the file-upload
		// endpoint; the two reply formats are handled separately below.
		String requestURL = "";
		Log.d("uploadPicture","Global.pictureType = " + Global.pictureType);
		if(Global.pictureType.equals("bcard")) {
			requestURL = "https://tradeshow-server.example/?com=ocr&task=ocrReceive";
		}
		else {
			requestURL = "https://tradeshow-server.example/?com=files&task=userUploadFile";
		}

		Log.d("uploadPicture","requestURL = " + requestURL);



		MultipartUtility multipart = null;


		Log.d("PhotoHandler", "PRE IF BREAK 1");

		// Clearing both meeting values before recognition starts keeps a previous picture's count
		// or text from triggering an early send. processOcr returns at once, and its callback runs
		// later while the upload below proceeds.
		if(!Global.ocrMode.equals("online")) {
			Global.ocrCount = 0;
			Global.ocrOutput = "";
			processOcr(pic);
		}

		Log.d("PhotoHandler", "PRE IF BREAK 2");

		try {
			// If the connection cannot be opened, the method returns and no reply is processed. A
			// recognition already started then finds Global.ocrCount still 0 and sends nothing.
			multipart = new MultipartUtility(requestURL, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		Log.d("PhotoHandler", "PRE IF BREAK 3");

		//ADD PARAMETERS

		multipart.addFormField("rand", String.valueOf(Global.randomNumber));

		Log.d("PhotoHandler", "PRE IF BREAK 4");

		try {
			// A failure to attach the file is only logged; the request is still finished and its
			// reply processed.
			multipart.addFilePart("afile", resizedFile);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.d("PhotoHandler", "PRE IF BREAK 5");

		List<String> response = null;
		try {
			response = multipart.finish();
		} catch (IOException e) {
			Log.d("PhotoHandler", "FAILED ON MULTIPART FINISH");
			e.printStackTrace();
			return;
		}

		Log.d("PhotoHandler", "PRE IF BREAK 6");

		String returnValue = "";
		Log.d("PhotoHandler", "Response follows: ");
		// Lines are joined with no separator before JSON parsing, so line breaks in the reply are
		// dropped.
		for (String line : response) {
			Log.d("PhotoHandler", line);
			returnValue = returnValue + line;
		}


		String status = "ERROR";
		String path = "";
		Log.d("uploadPicture","Star bCard Question");

		try {
			JSONObject obj = new JSONObject(returnValue);

			if(Global.pictureType.equals("bcard")) {
				int count = 0;


				try {
					// A reply without a numeric count leaves count at 0, which leads to the
					// failed-upload branch.
					count = obj.getInt("count");
				} catch (JSONException e) {

				}


				Log.d("uploadPicture","Pre IF");

				if (count > 0) {
					Log.d("uploadPicture", "Reset dialog, request ocr");

					Core.navJavascript("commsHandler(\"comms_reset_img_upload_progress~|~|~{\\\"nothing\\\":\\\"here\\\"}\")");

					// In online mode sendToServer is handed the count. In local mode the count is
					// published to Global.ocrCount for the recognition callback to find.
					if(Global.ocrMode.equals("online")) {
						new sendToServer().execute("https://tradeshow-server.example/?com=ocr&task=ocrReceive3","requestOCR",String.valueOf(count));
					}
					else {
						Global.ocrCount = count;
						Log.d("uploadPicture","Here is the count = " + Global.ocrCount);
						// An empty Global.ocrOutput means recognition has not finished. Its
						// callback will then see the nonzero Global.ocrCount and send the results
						// itself.
						if(Global.ocrOutput.equals("")) {
							Log.d("uploadPicture","not done reading locally...");
						}
						else {
							JsonObject container = new JsonObject();
							container.addProperty("filenum",Global.ocrCount);
							container.addProperty("rotation",Global.ocrRotation);
							container.addProperty("json",Global.ocrOutput);
							String dataString= Global.gson.toJson(container);
							Log.d("uploadPicture",dataString);
							// Gson writes ocrOutput as a quoted string, as in
							// {"filenum":3,"rotation":0,"json":"[[...]]"}. These replacements drop
							// the quotes around the array so json becomes a raw array, and escape
							// the quotes of the three keys so the text can sit inside the
							// double-quoted commsHandler argument.
							dataString = dataString.replace("]\"}","]}");
							dataString = dataString.replace(",\"json\":\"[",",\\\"json\\\":[");
							dataString = dataString.replace("\"filenum\"", "\\\"filenum\\\"").replace("\"rotation\"", "\\\"rotation\\\"");
							Log.d("uploadPicture", dataString);

							Core.navJavascript("commsHandler(\"comms_scan_window_remove~|~|~{\\\"total\\\":100}\")");
							Core.navJavascript("commsHandler(\"comms_ocr_process2~|~|~"+ dataString +"\")");
						}
					}
				} else {
					// A count of 0 or less, including a missing count, closes the scan window and
					// raises a failed-upload alert.
					Core.navJavascript("commsHandler(\"comms_scan_window_remove~|~|~{\\\"nothing\\\":\\\"here\\\"}\")");
					Core.navJavascript("commsHandler(\"comms_generic_alert~|~|~{}~|~|~Failed Upload\")");
				}
			}
			else {
				Log.d("uploadPicture","not bCard");
				try {
					// A missing status or path counts as an error, so only a reply with status OK
					// and a path adds the image.
					status = obj.getString("status");
					path = obj.getString("path");
				} catch (JSONException e) {
					status = "ERROR";
				}

				if(status.equals("OK")) {
					Core.navJavascript("commsHandler(\"comms_img_upl_new_image_added~|~|~{\\\"path\\\":\\\""+path+"\\\"}\")");
				}
				else{
					Core.navJavascript("commsHandler(\"comms_reset_img_upload_progress~|~|~{\\\"nothing\\\":\\\"here\\\"}\")");
				}
			}
		} catch (Exception e) {
			Log.d("PhotoHandler", "File" + pic.getPath() + " Last Half: "+ e.getMessage());
		}
	}

	/**
	 * Runs ML Kit's Latin text recognizer on the full-size original file, not the resized copy.
	 * Processing is asynchronous, so this method returns before any result and the listeners run
	 * later.
	 */
	public static void processOcr(File pic) {
		Log.d("processOcr","called");


		Core.navJavascript("commsHandler(\"comms_reset_img_upload_progress~|~|~{\\\"nothing\\\":\\\"here\\\"}\")");


		// load the image
		if(pic.exists()) {
			Bitmap croppedImg = BitmapFactory.decodeFile(pic.getAbsolutePath());

			// getExifOrientation gives rotate()'s codes, not degrees: the image is turned upright first
			final InputImage image = InputImage.fromBitmap(rotate(photoHandler.getExifOrientation(pic.getAbsolutePath()), croppedImg), 0);

			// send the image to process with OCR
			try {

			// Rotation 0 is given to InputImage because the bitmap is already upright, so block
			// coordinates refer to the upright image.
			TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
			// The completion listener closes the recognizer after either success or failure.
			recognizer.process(image)
					.addOnSuccessListener(new OnSuccessListener<Text>() {
						@Override
						public void onSuccess(Text visionText) {

							Log.d("processOcr","onSuccess");


							ArrayList<String[]> ocrData = new ArrayList<String[]>();
							String blockText;
							String KEYMAP = "English HC";
							Rect bounding;

							for (Text.TextBlock block : visionText.getTextBlocks()) {
								// retrieve the data for each block
								blockText = block.getText();

								// retrieve the geometry in a coordinate system traversing clockwise from the top left corner
								bounding = block.getBoundingBox();
								// Each block becomes ten strings: the fixed KEYMAP label, the four
								// corners of its box as x,y pairs clockwise from top-left, and
								// then the text. A box with left 10, top 20, right 110 and bottom
								// 60 yields 10,20 110,20 110,60 10,60.
								String[] ocrBlock = {KEYMAP,
										Integer.toString(bounding.left),
										Integer.toString(bounding.top),
										Integer.toString(bounding.right),
										Integer.toString(bounding.top),
										Integer.toString(bounding.right),
										Integer.toString(bounding.bottom),
										Integer.toString(bounding.left),
										Integer.toString(bounding.bottom),
										blockText};


								Log.d("processOcr",blockText);

								// add the data to the output array
								ocrData.add(ocrBlock);
							}

							Log.d("processOcr","breakPoint 1");


							// Publishing the array first lets uploadPicture send it if the reply
							// comes later. Even with no blocks the value is "[]", which is not
							// empty, so it still counts as finished. A Global.ocrCount of 0 means
							// the reply has not set the count yet, so nothing is sent here.
							Global.ocrOutput = Global.gson.toJson(ocrData);
							if(Global.ocrCount == 0) {
								Log.d("uploadPicture","not done transmitting the image...");
							}
							else {
								JsonObject container = new JsonObject();
								container.addProperty("filenum",Global.ocrCount);
								container.addProperty("rotation",Global.ocrRotation);
								container.addProperty("json",Global.ocrOutput);
								String dataString= Global.gson.toJson(container);
								Log.d("processOcr",dataString);
								// Same rewrite as in uploadPicture: json becomes a raw array, and
								// the key quotes are escaped for the commsHandler argument.
								dataString = dataString.replace("]\"}","]}");
								dataString = dataString.replace(",\"json\":\"[",",\\\"json\\\":[");
								dataString = dataString.replace("\"filenum\"", "\\\"filenum\\\"").replace("\"rotation\"", "\\\"rotation\\\"");
								Log.d("processOcr",dataString);

								Core.navJavascript("commsHandler(\"comms_scan_window_remove~|~|~{\\\"total\\\":100}\")");
								Core.navJavascript("commsHandler(\"comms_ocr_process2~|~|~"+dataString+"\")");

							}


							Log.d("processOcr","breakPoint 2");

						}
					})
					.addOnFailureListener(
							new OnFailureListener() {
								// A failure is only logged. Global.ocrOutput stays empty, so the
								// local branch of uploadPicture does not send results.
								@Override
								public void onFailure(Exception e) {
									// Task failed with an exception

									Log.d("processOcr","onFailure");

								}
							})
					.addOnCompleteListener(task -> recognizer.close());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			Log.e("processOcr", "FILE DNE");
		}
	}

    /**
     * Returns null for null or empty input; otherwise it drops the final character, so "abc" gives
     * "ab".
     */
    public static String removeLastChar(String str) {
        if (str == null || str.length() == 0) {
            return null;
        }
        return(str.substring(0, str.length()-1));
    }

    /**
     * Copies each listed tag that the old file has onto the new one; tags missing from the old
     * file leave the new file's value unchanged. Opening either file can throw IOException, and
     * nothing is written until saveAttributes at the end.
     */
    public static void copyExif(String oldPath, String newPath) throws IOException{
		String[] attributes = new String[]
		{
				"FNumber",
				"DateTime",
				"DateTimeDigitized",
				"ExposureTime",
				"Flash",
				"FocalLength",
				"GPSAltitude",
				"GPSAltitudeRef",
				"GPSDateStamp",
				"GPSLatitude",
				"GPSLatitudeRef",
				"GPSLongitude",
				"GPSLongitudeRef",
				"GPSProcessingMethod",
				"GPSTimeStamp",
				"ImageLength",
				"ImageWidth",
				"ISOSpeedRatings",
				"Make",
				"Model",
				"Orientation",
				"SubSecTime",
				"SubSecTimeDigitized",
				"SubSecTimeOriginal",
				"WhiteBalance"
		};
		ExifInterface oldExif = new ExifInterface(oldPath);
		ExifInterface newExif = new ExifInterface(newPath);

		for (int i = 0; i < attributes.length; i++) {
			String value = oldExif.getAttribute(attributes[i]);
			if (value != null)
				newExif.setAttribute(attributes[i], value);
		}
		newExif.saveAttributes();
	}


	/**
	 * Returns the EXIF constant only for the three pure rotations. An unreadable file, a missing
	 * tag, any flipped orientation or any other value gives 0, which rotate treats as no change.
	 */
	public static int getExifOrientation(String src) {
		ExifInterface exif = null;

		try {
			exif = new ExifInterface(src);
		} catch (IOException e) {
		}
		if (exif != null) {
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

			if (orientation != -1) {
				// We only recognize a subset of orientation tag values.
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						return ExifInterface.ORIENTATION_ROTATE_90;

					case ExifInterface.ORIENTATION_ROTATE_180:
						return ExifInterface.ORIENTATION_ROTATE_180;

					case ExifInterface.ORIENTATION_ROTATE_270:
						return ExifInterface.ORIENTATION_ROTATE_270;
				}
			}
		}
		return 0;
	}

	/**
	 * With orientation above 0, the bitmap is redrawn through the matrix with filtering on. The
	 * input is recycled when a new bitmap is created, so callers must use only the returned one.
	 * Orientation 0 or less returns the input untouched, and null input returns null.
	 */
	public static Bitmap rotate(int orientation, Bitmap bitmap) {
		if(bitmap == null) return null;
		if (orientation  > 0) {
			Matrix matrix = getRotateMatrix(orientation);
			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			// rotated successfully? release the original bitmap
			if (bitmap != rotatedBitmap) {
				bitmap.recycle();
			}
			bitmap = rotatedBitmap;
		}
		return bitmap;
	}

	/**
	 * Positive Matrix angles turn clockwise on Android's y-down screen, so ROTATE_90 uses 90 and
	 * ROTATE_270 uses -90. The flip cases set the rotation first and apply the horizontal mirror
	 * after it with postScale. Orientations not listed give the identity matrix.
	 */
	private static Matrix getRotateMatrix(int orientation) {
		Matrix matrix = new Matrix();
		switch (orientation) {

			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate(-90);
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180);
				break;

			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90);
				break;

			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(-1, 1);
				break;

			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.setRotate(180);
				matrix.postScale(-1, 1);
				break;

			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;

			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;

			case ExifInterface.ORIENTATION_UNDEFINED:
				// unspecified orientation (orientation == 0) -> rotate landscape
				matrix.setRotate(90);
				break;
		}

		return matrix;
	}
}
