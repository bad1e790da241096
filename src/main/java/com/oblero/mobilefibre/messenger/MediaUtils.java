/*
 * Gets an image from the camera or the gallery and puts it into Firebase Storage. Callers check
 * permissions with storagePermissionGrant, then start openCamera (optionally writing into a file
 * from createImageFile) or openPhotoLibrary with one of the request codes. The result comes back
 * to the caller's onActivityResult. handleImageCapture and handleImagePick compress a bitmap to
 * JPEG and return an UploadTask. uploadImage uploads a file URI, fetches its download URL and,
 * depending on the request code, stores it as an image message, a user profile picture or a chat
 * picture. Every upload path names the object after the signed-in user's uid and the current time
 * in milliseconds.
 */
package com.oblero.mobilefibre.messenger;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.oblero.mobilefibre.messenger.model.Chat;
import com.oblero.mobilefibre.messenger.model.Message;
import com.oblero.mobilefibre.messenger.model.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

class MediaUtils {

    /**
     * Passed to requestPermissions by storagePermissionGrant; the caller's permission-result
     * callback receives it back.
     */
    private static final int PERMISSIONS_REQUEST_STORAGE = 10;
    /**
     * Request codes for startActivityForResult. uploadImage uses them to decide where the download
     * URL goes: the IMAGE pair to a message, the PROFILE pair to a user, the CHAT_IMAGE pair to a
     * chat.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1002;
    public static final int REQUEST_IMAGE_PICK = 1003;
    public static final int REQUEST_PROFILE_CAPTURE = 1004;
    public static final int REQUEST_PROFILE_PICK = 1005;
    public static final int REQUEST_CHAT_IMAGE_CAPTURE = 1009;
    public static final int REQUEST_CHAT_IMAGE_PICK = 1008;
    private static final int REQUEST_CODE = 1001;

    //region Open Camera
    public static Uri openCamera(Activity activity,int requestCode, File file) {
        // Starts the camera for a result and returns the content URI the full-size photo will be
        // written to, or null when no file is given. With no file the camera still starts and
        // returns only a thumbnail in the result's "data" extra, which handleImageCapture reads.
        Uri imageUri = null;
        // Create an intent to take a picture and return control to the calling application
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Let the camera app write the full-size picture into the given file
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            if(file != null){
                // FileProvider turns the file into a content URI the camera app may write to; the
                // authority, the package name plus ".fileprovider", must match the app's declared
                // provider.
                imageUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            }
            // When no camera app resolves, nothing is started and null is returned.
            activity.startActivityForResult(intent, requestCode);
        }
        return imageUri;
    }

    //endregion
    static UploadTask handleImageCapture(Intent intent) {
        // Reads the thumbnail bitmap from the "data" extra; a null bitmap makes createUploadTask
        // return null instead of uploading.
        return createUploadTask((Bitmap) intent.getExtras().get("data"));
    }

    /**
     * Compresses the bitmap to JPEG at Config's quality and starts uploading the bytes under the
     * user's uid folder with an "ac" prefix; returns null for a null bitmap, so callers must
     * check.
     */
    private static UploadTask createUploadTask(Bitmap imageBitmap) {
        UploadTask uploadTask = null;
        if (imageBitmap != null) {
            // Create a storage reference
            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser user = auth.getCurrentUser();
            StorageReference storageRef = FirebaseStorage.getInstance().getReference();
            StorageReference ref = storageRef.child(user.getUid() + "/ac" + System.currentTimeMillis() + ".jpg");
            // Compress the bitmap to JPEG bytes
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, Config.getJPEGImageQuality(), baos);
            byte[] data = baos.toByteArray();
            // The content type is stored with the object so it is served as an image.
            StorageMetadata metaData = new StorageMetadata.Builder().setContentType("image/jpg").build();
            uploadTask = ref.putBytes(data, metaData);
        }
        return uploadTask;
    }

    /**
     * Looks up the MediaStore DATA column for the URI and returns the first row's value.
     */
    private static String getAbsolutePath(Uri uri, Context context) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        int column_index = cursor.getColumnIndex(projection[0]);
        return cursor.getString(column_index);
    }


    /**
     * Decodes the picked image from its content URI and uploads it as JPEG at the storage root,
     * named uid-time.jpg. Returns null if the stream can't be opened or read.
     */
    static UploadTask handleImagePick(Context context,Intent data) {
        try {
            Uri fullPhotoUri = data.getData();
            InputStream inputStream = context.getContentResolver().openInputStream(fullPhotoUri);
            Bitmap imageBitmap = BitmapFactory.decodeStream(inputStream);
            // The stream is closed as soon as it is decoded, since only the bitmap is needed from
            // here.
            inputStream.close();

            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser user = auth.getCurrentUser();
            StorageReference storageRef = FirebaseStorage.getInstance().getReference();
            StorageReference ref = storageRef.child(user.getUid() + "-" + System.currentTimeMillis() + ".jpg");
            // Compress the bitmap to JPEG bytes
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, Config.getJPEGImageQuality(), baos);
            byte[] bytes = baos.toByteArray();
            StorageMetadata metaData = new StorageMetadata.Builder().setContentType("image/jpg").build();
            return ref.putBytes(bytes, metaData);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens the gallery through a chooser and returns whether any app can handle the pick; false
     * means nothing was started and no result will arrive.
     */
    public static boolean openPhotoLibrary(Activity activity,int requestCode){
        Intent imageIntent = new Intent();
        // Pick a photo from the gallery
        imageIntent.setAction(Intent.ACTION_PICK);
        imageIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        if (imageIntent.resolveActivity(activity.getPackageManager()) != null){
            activity.startActivityForResult(Intent.createChooser(imageIntent, activity.getString(R.string.select_title)), requestCode);
            return true;
        }
       return false;
    }


    /**
     * Uploads a local file URI as uid/av<time>.jpg under the given reference while showing a
     * progress dialog, then passes the download URL to the model that matches requestCode. Codes
     * outside the three pairs upload the file but write nothing; a null URI does nothing at all.
     */
    public static  void uploadImage(StorageReference storageReference, Uri mImageUri,Context context, int requestCode,DocumentReference reference) {
        if(mImageUri != null)
        {
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Uploading...");
            progressDialog.show();

            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser user = auth.getCurrentUser();
            StorageReference storageRef = storageReference.child(user.getUid() + "/av" + System.currentTimeMillis() + ".jpg");

            storageRef.putFile(mImageUri)
                    .addOnSuccessListener(taskSnapshot -> {
                        progressDialog.dismiss();
                        // The download URL is fetched from the uploaded object's own reference; if
                        // that fails, a toast shows the error and nothing is written.
                        taskSnapshot.getMetadata().getReference().getDownloadUrl().addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                Toast.makeText(context, "Failed " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (requestCode == MediaUtils.REQUEST_IMAGE_PICK || requestCode == MediaUtils.REQUEST_IMAGE_CAPTURE){
                                Message.uploadImageMessage(task.getResult().toString() ,reference);
                            }
                            if (requestCode == MediaUtils.REQUEST_PROFILE_PICK || requestCode == MediaUtils.REQUEST_PROFILE_CAPTURE){
                                User.updateProfile(task.getResult().toString(), reference);
                            }
                            if (requestCode == MediaUtils.REQUEST_CHAT_IMAGE_PICK || requestCode == MediaUtils.REQUEST_CHAT_IMAGE_CAPTURE ){
                                Chat.updateProfile(task.getResult().toString(), reference);
                            }
                        });
                        // Shown as soon as the upload itself succeeds, before the download-URL
                        // lookup completes.
                        Toast.makeText(context, "Uploaded",Toast. LENGTH_SHORT).show();
                    })
                    .addOnFailureListener(e -> {
                        progressDialog.dismiss();
                        Toast.makeText(context, "Failed " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    })
                    .addOnProgressListener(taskSnapshot -> {
                       // Percentage of bytes sent, truncated for display: 512 of 2048 bytes gives
                       // 25.0, shown as "Uploaded 25%".
                       double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                       progressDialog.setMessage("Uploaded " + (int) progress + "%");
                    });
        }

    }

    /**
     * Creates an empty .jpg in the app's cache directory for openCamera to write the full-size
     * photo into. createTempFile adds extra characters after the timestamp prefix, so two calls in
     * the same second get different files.
     */
    public static File createImageFile(Activity activity) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                activity.getCacheDir()      /* directory */
                );
        return image;
    }

    public static boolean storagePermissionGrant(Activity activity){
        // Returns true only when read storage, write storage and camera are all granted. Otherwise
        // it asks for all three at once and returns false, and the caller retries after the
        // permission result.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                            PERMISSIONS_REQUEST_STORAGE);

            return false;
        }
        return true;
    }

}
