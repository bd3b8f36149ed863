package uk.ac.evvibex.uwlstudentapp.education;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ScanActivity extends Activity {

    public NfcAdapter nfcAdapter;
    public String studentId;
    public String itemIdentifier;  // To store the item identifier from the API response

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the intent that triggered this activity
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            // Extracting studentId from the query parameters
            studentId = intent.getData().getQueryParameter("studentId");
            if (studentId != null) {
                Log.d("ScanActivity", "Student ID received from deep link: " + studentId);
            } else {

                studentId = "111111";
                Log.e("ScanActivity", "Student ID is missing in the deep link");
            }
        } else {
            saveScanResult(true,"Error:No deep link data found.");
            finish(); // Close activity if no deep link data found
            return;
        }

        // Initialize NFC Adapter
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            saveScanResult(true,"Error:NFC is not supported on this device.");
            finish(); // Close the activity if NFC not available
            return;
        }

        // Ensure NFC is enabled
        if (!nfcAdapter.isEnabled()) {
            // Show message to enable NFC and redirect back
            saveScanResult(true,"Error:NFC is disabled. Please enable it in settings and try again.");
            finish(); // Finish the activity so the user has to re-enter from the original flow
            return;
        }

        // Set up a basic layout for the activity (a button only)
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        layout.setPadding(20, 20, 20, 40);

        // Create a simple cancel button
        Button cancelButton = new Button(this);
        cancelButton.setText("Cancel");
        cancelButton.setTextColor(Color.WHITE);
        cancelButton.setTextSize(18);
        cancelButton.setBackgroundColor(Color.parseColor("#C62828"));

        // Rounded corners background
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor("#C62828"));
        shape.setCornerRadius(20); // Rounded corners
        cancelButton.setBackground(shape); // Set the rounded background

        // Set layout params
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(400, 120);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        cancelButton.setLayoutParams(params);

        // Set click listener to cancel the scan and finish the activity
        cancelButton.setOnClickListener(this::onCancelClicked);

        layout.addView(cancelButton);
        setContentView(layout);

        showMessage("Place your mobile device on the back cover of the book and slowly move it until the book is found.");
        setIntent(new Intent());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            Intent intent = new Intent(this, getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, intent, PendingIntent.FLAG_MUTABLE
            );

            IntentFilter[] intentFilters = new IntentFilter[]{
                    new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                    new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                    new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
            };

            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("ScanActivity", "onNewIntent triggered with intent: " + intent);
        if (intent == null || intent.getAction() == null) {
            Log.e("ScanActivity", "Intent or action is null.");
            return;
        }

        String action = intent.getAction();
        Log.d("ScanActivity", "Intent action: " + action);

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            // Ensure that the Tag extra is present
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            // Check if the tag is successfully detected
            if (tag != null) {
                String tagId = bytesToHex(tag.getId());
                Log.d("ScanActivity", "Scanned Tag ID: " + tag.getId());  // Debug log for tag ID

                // Checking supported technologies on the detected tag
                String[] techList = tag.getTechList();
                Log.d("ScanActivity", "Tech List: " + Arrays.toString(techList));

                // Ensure that the tag supports NfcV technology
                boolean isNfcvSupported = false;
                for (String tech : techList) {
                    if (tech.equals(NfcV.class.getName())) {
                        isNfcvSupported = true;
                        break;
                    }
                }

                if (isNfcvSupported) {
                    // Proceed with the scanTag logic for NfcV
                    scanTag(tag);
                } else {
                    Log.e("ScanActivity", "NfcV not supported by this tag.");
                    Toast.makeText(this, "This NFC tag is not compatible.", Toast.LENGTH_LONG).show();
                }
            } else {
                // Log an error if the NFC tag is not detected
                Log.e("ScanActivity", "Tag is null! No NFC tag detected.");
                Toast.makeText(this, "Failed to detect NFC tag.", Toast.LENGTH_LONG).show();
            }
        } else {
            Log.e("ScanActivity", "Unexpected intent action or no tag detected.");
        }
    }
    public interface ResultCallback {
        void onResult(String result);
    }
    public final void scanTag(Tag tag) {
        if (studentId == null|| studentId.isEmpty() || studentId.equals("111111")) {
            saveScanResult(true,"Student ID is missing in the deep link. Please try again");
            Log.e("ScanActivity","Student ID is missing in the deep link");
            finish();
            return;
        }else {
            Log.e("ScanActivity", "studentId: " + studentId);
        }

        if (tag == null) {
            Log.e("ScanActivity", "Tag is null or lost! Waiting for rescan.");
            showMessage("Tag lost, please move your phone closer and try again.");
            return; // Wait for the next scan
        }

        NfcV nfcv = NfcV.get(tag);
        if (nfcv == null) {
            Log.e("ScanActivity", "This device does not support NfcV.");
            finish(); // Finish activity if NfcV is not supported
            return;
        }

        byte[] tagResponse = null;  // To store raw tag data
        byte[] systemInfo = null;   // To store system info from the tag
        String base64EncodedData = null;  // Base64 of the tag data, sent to the API
        boolean bookCheckedOut = false;  // Flag to track if book status index 11 is 0x07

        try {
            // Ensure the tag is reset before connecting
            if (nfcv.isConnected()) {
                nfcv.close();  // Close any existing connections
            }
            nfcv.connect();

            // If the tag is not connected properly after connect(), handle the error
            if (!nfcv.isConnected()) {
                saveScanResult(true, "Error:Your book has not checked out, please try again.");
                return; // Wait for the next scan
            }

            // Step 1: Send the initial command (0x23)
            byte[] command = new byte[]{0x02, 0x23, 0x00, 0x07};
            tagResponse = nfcv.transceive(command);
            Log.d("ScanActivity", "Tag 0x23 data Response: " + Arrays.toString(tagResponse));

            // Get Base64 encoded data of the tag's response, but skip the first byte (response flag status)
            if (tagResponse != null && tagResponse.length > 1) {
                // Skip the first byte (usually a response flag)
                base64EncodedData = Base64.encodeToString(Arrays.copyOfRange(tagResponse, 1, tagResponse.length), Base64.DEFAULT);
                Log.d("ScanActivity", "Tag base64EncodedData: " + base64EncodedData);

                // Step 2: Fetch system info from the tag
                byte[] systemInfoCommand = new byte[]{0x02, 0x2B};
                systemInfo = nfcv.transceive(systemInfoCommand);
                Log.d("ScanActivity", "Tag System Info Response: " + Arrays.toString(systemInfo));

                // Convert systemInfo byte array to Hex string
                String systemInfoHex = bytesToHex(systemInfo);
                Log.d("ScanActivity", "Tag System Info Response Hex: " + systemInfoHex);

                // Validate if systemInfo contains enough bytes to check index 11
                if (systemInfo.length > 11) {
                    // Check if the value at index 11 is 0x07, 0xCC or 0xC2
                    int bookStatus = systemInfo[11] & 0xFF;

                    if (bookStatus == 0x07) {
                        bookCheckedOut = true; // Set flag for 0x07 status
                        Log.d("ScanActivity", "Tag index 11 value is 0x07. Proceeding with additional logic.");
                        showMessage("Book found. Please hold your phone steady.");
                    } else if(bookStatus == 0xCC) {
                        saveScanResult(true,"Error: Book already checked out.");
                        return;
                    } else if (bookStatus == 0xC2) {
                        Log.d("ScanActivity", "Tag Index 11 value is 0xC2. Proceeding with additional logic.");
                        showMessage("Book found. Please hold your phone steady.");
                        ResultCallback callback = result -> {
                            handleCheckedInResult(result);
                        };
                        callApiAsync(base64EncodedData, callback);
                        return;
                    } else {
                        Log.e("ScanActivity", "Index 11 value is not in (0x07 and 0xC2). Skipping update. Value: " + systemInfo[11]);
                        return; // Skip if not a known status
                    }
                } else {
                    Log.e("ScanActivity", "Invalid tag or Response length is less than 12.");
                    saveScanResult(true,"Error:Your book has not checked out, please try again.");
                    return; // Wait for the next scan
                }
            } else {
                saveScanResult(true,"Error:Your book has not checked out, please try again.");
                return; // Wait for the next scan
            }

            // If Index 11 is 0x07, write to the tag and call the API
            if (bookCheckedOut) {
                // Write to the tag
                try {
                    // Ensure the tag is connected before writing
                    if (!nfcv.isConnected()) {
                        nfcv.connect(); // Reconnect if the tag is not connected
                    }
                    byte[] writeCommand = new byte[] {
                            0x02, 0x27, (byte) 0xCC
                    };
                    nfcv.transceive(writeCommand);
                } catch (IOException e) {
                    Log.e("ScanActivity", "Error writing back to the tag (checked-out): " + e.getMessage());
                    saveScanResult(true,"Error:Your book has not checked out, please try again.");
                    return; // Wait for the next scan
                } finally {
                    // Close the tag connection
                    try {
                        if (nfcv.isConnected()) {
                            Log.d("ScanActivity", "Closing NFC connection for tag: " + bytesToHex(nfcv.getTag().getId()));
                            nfcv.close(); // Ensure the connection is closed
                        }
                    } catch (Exception e) {
                        Log.e("ScanActivity", "Error closing NfcV connection: " + e.getMessage());
                    }
                }

                // Call the API and handle the response
                ResultCallback callback = result -> {
                    handleCheckedOutResult(result);
                };

                callApiAsync(base64EncodedData, callback); // Pass Base64 data to the API method

            }


        } catch (IOException | SecurityException e) {
            Log.e("ScanActivity", "Error during NFC interaction: " + e.getMessage());
            if (e.getMessage() != null && e.getMessage().contains("Tag was lost")) {
                saveScanResult(true,"Error:Your book has not checked out, please try again.");
                return; // Wait for the next scan
            }
            saveScanResult(true,"Error:Your book has not checked out, please try again.");
        } finally {
            // Close the tag connection on every path that leaves it open
            try {
                if (nfcv.isConnected()) {
                    nfcv.close();
                }
            } catch (Exception e) {
                Log.e("ScanActivity", "Error closing NfcV connection: " + e.getMessage());
            }
        }
    }

    public final void handleCheckedOutResult(String result) {
        String message;
        if ("true".equalsIgnoreCase(result)) {
            message = "Book checked out successfully";
        } else if (result != null && result.contains("NO_MORE_RENEWALS")) {
            message = "Error: Book already checked out..";
        } else {
            Log.e("ScanActivity", "API call failed after write (checked-out): " + result);
            message = "APIError: " + result;
        }

        saveScanResult(true,message);
    }

    public final void callCheckoutApi(String base64EncodedData, ResultCallback callback) {
        boolean isSuccess = false;
        String message = "Unknown error";

        try {
            OkHttpClient client = new OkHttpClient();

            MediaType mediaType = MediaType.parse("application/json");
            // Construct JSON payload using JsonObject
            JsonObject requestJson = new JsonObject();
            requestJson.addProperty("UserIdentifier", studentId + base64EncodedData);
            RequestBody body = RequestBody.create(
                    requestJson.toString(),
                    mediaType
            );

            Request request = new Request.Builder()
                    .url(System.getProperty("checkout.url", "https://checkout-service.example/api/external/rfidcheckout"))
                    .post(body)
                    .addHeader("Authorization", "")
                    .build();

            Response response = client.newCall(request).execute();
            if (response.isSuccessful() && response.body() != null) {
                String responseBody = response.body().string();
                Log.d("ScanActivity", "API Response: " + responseBody);

                // Parse JSON response
                JsonObject responseJson = JsonParser.parseString(responseBody).getAsJsonObject();
                // Add null check for the "Success" field before accessing it
                if (responseJson.has("Success") && !responseJson.get("Success").isJsonNull()) {
                    isSuccess = responseJson.get("Success").getAsBoolean();
                } else {
                    Log.e("ScanActivity", "Missing or null 'Success' field in API response.");
                    isSuccess = false;
                }

                if (!isSuccess) {
                    // Check if the 'Messages' field exists and is an array
                    if (responseJson.has("Messages") && responseJson.get("Messages").isJsonArray()) {
                        try {
                            // Try to safely access the 'Messages' array and get the first message
                            message = responseJson.getAsJsonArray("Messages").get(0)
                                    .getAsJsonObject().get("Message").getAsString();
                        } catch (Exception e) {
                            // Handle any unexpected structure issues in the 'Messages' field
                            Log.e("ScanActivity", "Error extracting message from API response: " + e.getMessage());
                        }
                    }
                }
                itemIdentifier = responseJson.get("ItemIdentifier").getAsString();

            } else {
                Log.e("ScanActivity", "API request failed. Response code: " + response.code());
                Log.e("ScanActivity", response.body() != null ? "Response body: " + response.body().string()
                        : "No Response body received.");
            }
        } catch (Exception e) {
            Log.e("ScanActivity", "Error during API call: " + e.getMessage(), e);
        }

        // Send the result back to the caller via callback
        if (callback != null) {
            callback.onResult(isSuccess ? "true" : message);
        }
    }

    public final void onCancelClicked(View view) {
        saveScanResult(true, "cancel_button");
        finish();
    }

    // Function to convert byte[] to Hex string
    public final String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            hexString.append(String.format("%02X", b));
        }
        return hexString.toString();
    }

    public final void callApiAsync(String base64EncodedData, ResultCallback callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> callCheckoutApi(base64EncodedData, callback));
        executor.shutdown(); // The thread ends once the call is done
    }

    public final void handleCheckedInResult(String result) {
        String message;
        if ("true".equalsIgnoreCase(result)) {
            message = "Book checked in successfully";
        } else if (result != null && result.contains("NO_MORE_RENEWALS")) {
            message = "Error: Book already checked out..";
        } else {
            Log.e("ScanActivity", "API call failed after write (checked-in): " + result);
            message = "APIError: " + result;
        }
        saveScanResult(true,message);
    }

    public final void saveScanResult(boolean isError, String message) {

        Log.e("ScanActivity", "calling saveScanResult");
        setIntent(new Intent());
        String currentItemIdentifier = itemIdentifier;
        if (currentItemIdentifier == null || currentItemIdentifier.isEmpty()) {
            currentItemIdentifier = "";
        }
        // Construct JSON payload using JsonObject
        JsonObject payloadJson = new JsonObject();
        payloadJson.addProperty("studentID", String.valueOf(studentId));
        payloadJson.addProperty("message", String.valueOf(message));
        payloadJson.addProperty("ItemIdentifier", currentItemIdentifier);
        String jsonPayload = payloadJson.toString();
        Log.d("ScanActivity", "Pay Load."+  jsonPayload);

        // Create an OkHttpClient instance
        OkHttpClient client = new OkHttpClient();

        // Create the request body
        RequestBody body = RequestBody.create(jsonPayload, MediaType.parse("application/json"));

        // Build the POST request
        Request request = new Request.Builder()
                .url(System.getProperty("profiles.url", "https://profiles.example/api/libraryCheckOutAddInfo"))
                .post(body)
                .build();

        // Execute the API call asynchronously
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            handleSaveResponse(client, request);
        });
        executor.shutdown(); // The thread ends once the call is done
    }

    public final void handleSaveResponse(OkHttpClient client, Request request) {

        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String jsonResponse = response.body().string();
                JsonObject responseJson = JsonParser.parseString(jsonResponse).getAsJsonObject();

                // Check if "success" is true
                if (responseJson.get("success").getAsBoolean()) {
                    Log.d("ScanActivity", "saveScanResult API call successful. Closing ScanActivity."+responseJson+"studentId"+studentId);
                    runOnUiThread(this::finishScan);
                } else {
                    Log.e("ScanActivity", "API response: success = false");
                    showMessage("Checkout failed. Try again.");
                }
            } else {
                Log.e("ScanActivity", "API call failed: " + response.code());
                showMessage("API request failed. Please try again.");
            }
        } catch (Exception e) {
            Log.e("ScanActivity", "Exception during API call: " + e.getMessage(),e);
            showMessage("Error occurred while processing.");
        }
    }

    public final void finishScan() {
        finish();
    }


    public final void showMessage(String message) {
        runOnUiThread(() -> showToast(message));
    }
    public final void showToast(String message) {
        LinearLayout toastLayout = new LinearLayout(getApplicationContext());
        toastLayout.setOrientation(LinearLayout.HORIZONTAL);
        toastLayout.setPadding(30, 20, 30, 20);

        // Create rectangular background with rounded corners
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(Color.parseColor("#323232"));
        backgroundDrawable.setCornerRadius(20); // rounded corners

        toastLayout.setBackground(backgroundDrawable);

        // Create TextView for the message
        TextView messageView = new TextView(getApplicationContext());
        messageView.setText(message);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(16);
        messageView.setPadding(30, 10, 20, 10);
        messageView.setGravity(Gravity.CENTER);

        // Add the TextView to the layout
        toastLayout.addView(messageView);

        // Create and show the Toast
        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastLayout);  // Set the custom layout as the Toast view

        // Position it near the bottom
        toast.setGravity(Gravity.BOTTOM, 0, 190);

        toast.show();  // Show the toast

    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            try {
                nfcAdapter.disableForegroundDispatch(this);
            } catch (IllegalStateException e) {
                Log.e("ScanActivity", "Error disabling NFC dispatch: " + e.getMessage());
            }
        }
    }

    @Override
    public void onBackPressed() {
        saveScanResult(true,"cancel_button");
        finish();  // Finish activity when back is pressed
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
