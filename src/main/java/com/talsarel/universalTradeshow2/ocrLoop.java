/*
 * Runs on-device text recognition on an image file and stores the result for later stages.
 * doInBackground decodes the file named by its first argument, hands it to the ML Kit recogniser
 * and returns an empty string at once. Recognition finishes later in the success listener. That
 * listener writes the serialised boxes to Global.ocrOutput and, when Global.ocrCount is not zero,
 * continues with Core.bcardStage2.
 */
package com.talsarel.universalTradeshow2;

import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;

public class ocrLoop extends AsyncTask<String, String, String>  {


    @Override
    protected String doInBackground(String ... filePic) {


        // Only filePic[0] is read. The bitmap is passed with rotation 0, so the image is treated
        // as already upright.
        InputImage image = InputImage.fromBitmap(BitmapFactory.decodeFile(filePic[0]),0);

        // process is asynchronous: the listeners run after doInBackground has returned, so the
        // task's own result never carries the text.
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).process(image)
                .addOnSuccessListener(new OnSuccessListener<Text>() {
                    @Override
                    public void onSuccess(Text visionText) {
                        // Task completed successfully
                        Log.d("processOcr", "onSuccess");

                        ArrayList<String[]> boxList = new ArrayList<>();

                        for (Text.TextBlock block : visionText.getTextBlocks()) {
                            String blockText = block.getText();

                            Rect myRect = block.getBoundingBox();

                            // Each block's axis-aligned bounding box supplies the four corners.
                            // For a box with left 10, top 20, right 110 and bottom 60, the entry
                            // is English HC, 10, 20, 110, 20, 110, 60, 10, 60, followed by the
                            // block text.
                            String UL_x = Integer.toString(myRect.left);
                            String UL_y = Integer.toString(myRect.top);

                            String BL_x = Integer.toString(myRect.left);
                            String BL_y = Integer.toString(myRect.bottom);

                            String BR_x = Integer.toString(myRect.right);
                            String BR_y = Integer.toString(myRect.bottom);

                            String UR_x = Integer.toString(myRect.right);
                            String UR_y = Integer.toString(myRect.top);



                            // corners in order: upper left, upper right, bottom right, bottom left
                            boxList.add(new String[]{
                                    "English HC",
                                    UL_x, UL_y, UR_x, UR_y, BR_x, BR_y, BL_x, BL_y, blockText});

                        }


                        // Replaces any earlier output; when no blocks are found it becomes an
                        // empty JSON array.
                        Global.ocrOutput = Global.gson.toJson(boxList);

                if (Global.ocrCount != 0) {
                    Log.d("ocrLoop","process2 called from loop");
                    Core.bcardStage2(Global.ocrCount);
                }


                    }
                })
                .addOnFailureListener(
                        new OnFailureListener() {
                            // A failure only logs, leaving Global.ocrOutput unchanged and skipping
                            // the stage-two call.
                            @Override
                            public void onFailure(Exception e) {
                                // Task failed with an exception
                                Log.d("processOcr", "onFailure");

                            }
                        });




        return "";
    }

}
