/*
 * Uploads a local audio file to Google Drive with Drive's resumable upload protocol over raw
 * HttpURLConnection, and creates or looks up folders through the Drive client. The three async
 * entry points run their work on one single-thread executor, so these operations execute one at a
 * time in submission order. An upload goes through resumeOrStartUpload. If MainAppData holds a
 * session URI whose stored "parent/name" key matches, it asks the server how many bytes it already
 * has and continues in uploadChunks. Otherwise initiateResumableSession opens and persists a new
 * session and uploads from byte 0. Uploads report "CREATE_FILE_SUCCESS" or "CREATE_FILE_RETRY" as
 * the Task result and throw IOException for anything else.
 */
package com.zenrelix.voicerecorder.googledrive;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.zenrelix.voicerecorder.util.LogConfig;
import com.zenrelix.voicerecorder.util.MainAppData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A wrapper around {@link Drive}.
 */
class GoogleDriveServiceHelper {
    /**
     * The only executor, shared by every async method. Uploads and folder calls therefore never
     * overlap, and two uploads never read or write the persisted session URI at the same time.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive drive;

    GoogleDriveServiceHelper(Drive drive) {
        this.drive = drive;
    }

    /**
     * Treats 500, 502, 503, 504 and 403 as transient, so callers return "CREATE_FILE_RETRY"
     * instead of throwing. Any other code, e.g. 400, yields false.
     */
    private boolean isRetryableResponseCode(int code) {

        if (code == HttpURLConnection.HTTP_INTERNAL_ERROR ||
                code == HttpURLConnection.HTTP_BAD_GATEWAY ||
                code == 503 ||
                code == HttpURLConnection.HTTP_GATEWAY_TIMEOUT ||
                code == HttpURLConnection.HTTP_FORBIDDEN ) {

            return true;
        } else {
            return false;
        }
    }


    /**
     * POSTs JSON metadata (name, one parent, not starred) and declares the upload's type and total
     * size in X-Upload-* headers. On 200 it persists the session URI and a "parent/name" key
     * before sending the file from byte 0, so an interrupted upload can be resumed by a later
     * call.
     */
    private String initiateResumableSession(Context context, String uploadingFileName, String parentFolderId, GoogleAccountCredential credential, File fileToUpload) throws GoogleAuthException, IOException {

        final String requestURL = drive.getRootUrl() + "upload/drive/v3/files?uploadType=resumable";
        URL url = new URL(requestURL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // getToken can throw GoogleAuthException, which propagates out and fails the Task.
        conn.setRequestProperty("Authorization","Bearer " + credential.getToken());
        conn.setRequestProperty("X-Upload-Content-Type", "audio/mp3");
        // Total size in bytes, e.g. "1300000" for a 1.3 MB recording. The server uses it to know
        // which chunk completes the file.
        conn.setRequestProperty("X-Upload-Content-Length", String.format(Locale.ENGLISH, "%d", fileToUpload.length()));
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

        // escape the name so it cannot break out of the JSON string
        String jsonSafeName = String.valueOf(uploadingFileName).replace("\\", "\\\\").replace("\"", "\\\"");
        String body = "{\"name\": \"" + jsonSafeName + "\", \"parents\": [\"" + parentFolderId + "\"], \"starred\": false}";
        // The byte count comes from body.getBytes(), the same encoding written below, so a name
        // with non-ASCII characters is still measured in bytes rather than characters.
        conn.setRequestProperty("Content-Length", String.format(Locale.ENGLISH, "%d", body.getBytes().length));

        OutputStream os = conn.getOutputStream();
        os.write(body.getBytes());
        os.close();
        conn.connect();

        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

            // The Location header carries the session URI that every chunk PUT and resume query is
            // sent to.
            String sessionUri = conn.getHeaderField("location");
            if (LogConfig.verboseEnabled) {
                Log.d("GDriveServiceHelper", "New session URI: " + sessionUri);
            }
            MainAppData.getInstance().setGdriveSessionUri(context, sessionUri);

            // This key is compared on the next call to decide whether the stored session belongs
            // to the same target file.
            String sessionData = parentFolderId + "/" + uploadingFileName;
            if (LogConfig.verboseEnabled) {
                Log.d("GDriveServiceHelper", "New session data: " + sessionData);
            }
            MainAppData.getInstance().setGdriveSessionData(context, sessionData);

            return uploadChunks(context, sessionUri, 0, fileToUpload);

        } else if (isRetryableResponseCode(conn.getResponseCode())) {

            return "CREATE_FILE_RETRY";

        } else {

            throw new IOException("Initiate resumable upload session fail. Response code: " + conn.getResponseCode());
        }
    }



    /**
     * Decides between resuming and starting over. A stored session is reused only when its key
     * equals "parentFolderId/uploadingFileName". Any other file, or no stored session, starts a
     * new one, which overwrites the stored URI and key.
     */
    private String resumeOrStartUpload(final String fullPath, Context context, String parentFolderId, String uploadingFileName, GoogleAccountCredential credential) throws GoogleAuthException, IOException {

        File fileToUpload = new File(fullPath);
        if (LogConfig.verboseEnabled) {
            Log.d("GDriveServiceHelper", "File length: " + fileToUpload.length());
        }


        String oldSessionUri = MainAppData.getInstance().getGdriveSessionUri(context);
        if (LogConfig.verboseEnabled) {
            Log.d("GDriveServiceHelper", "Old session URI: " + oldSessionUri);
        }


        if (oldSessionUri != null) {

            String oldSessionData = MainAppData.getInstance().getGdriveSessionData(context);
            if (LogConfig.verboseEnabled) {
                Log.d("GDriveServiceHelper", "Old session data: " + oldSessionData);
            }


            String newSessionData = parentFolderId + "/" + uploadingFileName;
            if (LogConfig.verboseEnabled) {
                Log.d("GDriveServiceHelper", "New session data: " + newSessionData);
            }


            if (newSessionData.equals(oldSessionData)) {

                URL url = new URL(oldSessionUri);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("PUT");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setRequestProperty("Content-Length", "0");
                conn.setRequestProperty("Content-Range", "bytes */" + fileToUpload.length());
                conn.connect();

                if (LogConfig.verboseEnabled) {
                    Log.d("GDriveServiceHelper", "Resume upload - response code: " + conn.getResponseCode());
                }

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_CREATED) {

                    MainAppData.getInstance().setGdriveSessionUri(context, null);
                    MainAppData.getInstance().setGdriveSessionData(context, null);
                    return "CREATE_FILE_SUCCESS";

                } else if (conn.getResponseCode() == 308) {

                    String range = conn.getHeaderField("range");
                    if (LogConfig.verboseEnabled) {
                        Log.d("GDriveServiceHelper", "Resume upload - range: " + range);
                    }

                    // A Range of "bytes=0-524287" gives "524287", so the upload resumes at 524288.
                    // With no Range header nothing was stored yet: "-1" plus 1 restarts the same
                    // session at byte 0.
                    String val = range == null ? "-1" : range.substring(range.lastIndexOf("-") + 1);
                    int chunkStart = Integer.parseInt(val) + 1;
                    if (LogConfig.verboseEnabled) {
                        Log.d("GDriveServiceHelper", "Resume upload - chunkStart: " + chunkStart);
                    }

                    return uploadChunks(context, oldSessionUri, chunkStart, fileToUpload);

                } else if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {

                    // 404 means the server no longer knows the session, so a new one replaces the
                    // persisted URI.
                    return initiateResumableSession(context, uploadingFileName, parentFolderId, credential, fileToUpload);

                } else if (isRetryableResponseCode(conn.getResponseCode())) {

                    return "CREATE_FILE_RETRY";

                } else {

                    throw new IOException("Resume upload fail. Response code: " + conn.getResponseCode());
                }

            } else {

                return initiateResumableSession(context, uploadingFileName, parentFolderId, credential, fileToUpload);
            }

        } else {

            return initiateResumableSession(context, uploadingFileName, parentFolderId, credential, fileToUpload);
        }
    }




    /**
     * The Task's result is the status string from the upload. An IOException or
     * GoogleAuthException thrown on the executor fails the Task.
     */
    Task uploadFileAsync(final Context context, final String uploadingFileName, final String fullPath, final String parentFolderId, final GoogleAccountCredential credential) {

        return Tasks.call(executor, () -> resumeOrStartUpload(fullPath, context, parentFolderId, uploadingFileName, credential));
    }



    /**
     * Creates a folder item and asks the server to return only its id. Without a parent id the
     * metadata carries no parents list.
     */
    private String createFolder(String folderName, String parentFolderId)
            throws IOException{

        com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                .setMimeType("application/vnd.google-apps.folder")
                .setName(folderName);

        if (parentFolderId != null) {
            metadata.setParents(Collections.singletonList(parentFolderId));
        }

        com.google.api.services.drive.model.File googleFile = drive.files().create(metadata).setFields("id").execute();
        if (googleFile == null) {
            throw new IOException("Null result when requesting folder creation.");
        }

        return googleFile.getId();
    }

    Task createFolderAsync(final String folderName, final String parentFolderId) {
        return Tasks.call(executor, () -> createFolder(folderName, parentFolderId));
    }




    /**
     * Searches folders that are not trashed, match the escaped name and, when a parent is given,
     * sit in that parent. It pages through every result and returns the id of a folder whose name
     * equals the target ignoring case, or null when none matches.
     */
    private String findFolderId(String targetFolderName, String parentFolderId)
            throws IOException {

        if (LogConfig.verboseEnabled) {
            Log.d("GDriveServiceHelper", "findFolderId - folderName: " + targetFolderName + "; parentId: " + parentFolderId);
        }

        // escape the name so it cannot break out of the quoted query value
        String querySafeName = String.valueOf(targetFolderName).replace("\\", "\\\\").replace("'", "\\'");
        String nameQuery = "name='" + querySafeName + "'";
        String parentQuery = parentFolderId != null ? " and '" + parentFolderId + "' in parents" : "";
        String onlyFoldersQuery = "mimeType='application/vnd.google-apps.folder' and ";

        // With name "Recordings" and parent "abc", the query is:
        // mimeType='application/vnd.google-apps.folder' and name='Recordings' and trashed = false
        // and 'abc' in parents.
        String query = onlyFoldersQuery + nameQuery + " and trashed = false" + parentQuery;

        if (LogConfig.verboseEnabled) {
            Log.d("GDriveServiceHelper", "findFolderId - query: " + query);
        }

        String folderId = null;
        String pageToken = null;

        try {

            do {

                FileList searchResult = drive.files().list()
                        .setQ(query)
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name)")
                        .setPageToken(pageToken)
                        .execute();

                for (com.google.api.services.drive.model.File file : searchResult.getFiles()) {

                    if (LogConfig.verboseEnabled) {
                        Log.d("GDriveServiceHelper", "Found folder: " + file.getName() + " (" + file.getId() + ")");
                    }

                    // Results are rechecked against the unescaped target name, ignoring case.
                    if (file.getName() != null && file.getName().equalsIgnoreCase(targetFolderName)) {
                        folderId = file.getId();
                        break;
                    }
                }

                // A null token means the last page has been read, ending the loop.
                pageToken = searchResult.getNextPageToken();

            } while (pageToken != null);

        } catch (Throwable t) {
            // Any failure, runtime errors included, surfaces as an IOException carrying only the
            // original message.
            throw new IOException("findFolderId error: " + t.getMessage());
        }

        return folderId;
    }


    Task findFolderIdAsync(final String targetFolderName, final String parentFolderId) {

        return Tasks.call(executor, () -> findFolderId(targetFolderName, parentFolderId));
    }



    /**
     * Sends the file in 512 kB PUTs to the session URI, starting at firstChunkByteIndex. After
     * each 308 the next start is taken from the server's confirmed range. Any other response ends
     * the loop and is mapped to a status or an exception.
     */
    private String uploadChunks(Context context, String sessionUri, int firstChunkByteIndex, File fileToUpload) throws IOException {


        HttpURLConnection conn;

        do {
            int contentLength;
            // For a 1,300,000-byte file starting at 0, the ranges sent are 0-524287,
            // 524288-1048575 and 1048576-1299999, the last being 251424 bytes.
            int bufferSize = 512 * 1024;        // 512 kB


            URL url = new URL(sessionUri);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setRequestProperty("Content-Type", "audio/mp3");

            // The length is read again on every pass. A zero-length file throws because no valid
            // byte range can be formed for it.
            long fileLen = fileToUpload.length();
            if (fileLen == 0) {
                throw new IOException("Upload file fail. file.length() returned 0");
            }

            // Only the last chunk is shorter than bufferSize. It carries exactly the bytes left
            // after firstChunkByteIndex.
            if (firstChunkByteIndex + bufferSize > fileLen) {
                contentLength = ((int) fileLen) - firstChunkByteIndex;
            } else {
                contentLength = bufferSize;
            }

            conn.setRequestProperty("Content-Length", String.format(Locale.ENGLISH, "%d", contentLength));

            String contentRangeValue = "bytes " + firstChunkByteIndex + "-" + (firstChunkByteIndex + contentLength - 1) + "/" + fileLen;
            if (LogConfig.verboseEnabled) {
                Log.d("GDriveServiceHelper", "contentRangeValue: " + contentRangeValue);
            }
            conn.setRequestProperty("Content-Range", contentRangeValue);


            byte[] buffer = new byte[contentLength];

            FileInputStream fis = new FileInputStream(fileToUpload);
            FileChannel fc = fis.getChannel();
            // Positioning the stream's channel also moves the stream's read position, so the read
            // below starts at firstChunkByteIndex.
            fc.position(firstChunkByteIndex);
            int bytesRead = fis.read(buffer, 0, contentLength);         //byte’s read in the buffer
            if (bytesRead == -1) {
                throw new IOException("Upload file fail. FileInputStream.read() returned -1");
            }
            fis.close();


            OutputStream os = conn.getOutputStream();
            os.write(buffer);
            os.close();
            conn.connect();

            if (LogConfig.verboseEnabled) {
                Log.d("GDriveServiceHelper", "Upload - response code: " + conn.getResponseCode());
            }

            // 308 means more bytes are expected. The next start follows the last byte the server
            // confirmed rather than the last byte sent, so a partly received chunk is resent from
            // the right point.
            if (conn.getResponseCode() == 308) {

                String range = conn.getHeaderField("range");
                if (LogConfig.verboseEnabled) {
                    Log.d("GDriveServiceHelper", "Upload - range: " + range);
                }

                String val = range.substring(range.lastIndexOf("-") + 1);
                firstChunkByteIndex = Integer.parseInt(val) + 1;
                if (LogConfig.verboseEnabled) {
                    Log.d("GDriveServiceHelper", "Upload - chunkStart: " + firstChunkByteIndex);
                }

            } else {
                break;
            }

        } while (true);


        // On completion the stored session is cleared so the next upload starts a fresh one.
        if (conn.getResponseCode() == 200 || conn.getResponseCode() == 201) {

            MainAppData.getInstance().setGdriveSessionUri(context, null);
            MainAppData.getInstance().setGdriveSessionData(context, null);
            return "CREATE_FILE_SUCCESS";

        } else if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {

            // The session is dead, so it is cleared before asking for a retry. The next attempt
            // then opens a new session instead of querying this URI again.
            MainAppData.getInstance().setGdriveSessionUri(context, null);
            MainAppData.getInstance().setGdriveSessionData(context, null);

            return "CREATE_FILE_RETRY";

        } else if (isRetryableResponseCode(conn.getResponseCode())) {

            // Other transient failures keep the stored session, so a retry can resume where the
            // server stopped.
            return "CREATE_FILE_RETRY";

        } else {

            throw new IOException("Upload file fail. Response code: " + conn.getResponseCode());
        }
    }
}
