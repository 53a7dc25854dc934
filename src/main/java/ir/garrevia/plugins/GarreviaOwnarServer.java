/*
 * Uploads a captured image file to a REST endpoint off the main thread and passes the reply to
 * GarreviaOwnarActivity to build the menu. setFileToSend must be called before execute.
 * doInBackground posts the file as multipart form data, returns the response body or "error", and
 * deletes the file after the attempt. onPostExecute passes any non-empty result, including
 * "error", to uiBuilder, which stops the scan animation and calls createMenu.
 */
package ir.garrevia.plugins;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class GarreviaOwnarServer extends AsyncTask<String, Integer, String> {
    /**
     * A no-argument Handler binds to the looper of the thread that constructs this task, so the
     * runnable posted by uiBuilder runs on that thread.
     */
    Handler mHandler = new Handler();
    boolean isRunning = true;
    public File fileToSend;
    public String TAG = "ownar";
    public String serverResult = "";

    public void uiBuilder(String serverResultP) {
        serverResult = serverResultP;
        Thread thrd = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        GarreviaOwnarActivity.stopScanAnim();
                        isRunning = false;
                        GarreviaOwnarActivity.createMenu(serverResult);



                    }
                    });
                } catch (Exception e) {
                }
            }
        });
        thrd.start();
    }

    public void setFileToSend(File fileToSend) {
        this.fileToSend = fileToSend;
    }

    @Override
    protected String doInBackground(String... strings) {
        String resStr;
        try {

            String server = "http://portal.service.example:9000/rest/getImage";


            OkHttpClient client = new OkHttpClient();
            MediaType JPEG = MediaType.parse("image/jpg");
            RequestBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("myfile","image.jpg",RequestBody.create(JPEG, this.fileToSend))
                    .build();
            Request request = new Request.Builder()
                    .url(server)
                    .post(formBody)
                    .build();

            // execute blocks this background thread until the server replies. A network failure
            // throws, and the catch below turns it into "error".
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                resStr = response.body().string();
                this.fileToSend.delete();
            } else {
                response.close();
                this.fileToSend.delete();
                resStr = "error";
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                ex.getMessage();
            }
            resStr = "error";
            this.fileToSend.delete();
        }

        return resStr;
    }

    @Override
    protected void onPostExecute(String result) {
        if (!result.equalsIgnoreCase("")) {
            uiBuilder(result);
        }
    }
}
