/*
 * Runs one file download, resumes a kept partial file when the server allows byte ranges, and then
 * hands the file to UnzipService for extraction. run builds the final URL and sends a HEAD request
 * to check for Accept-Ranges. It then sends a GET or POST with the session cookie and, when
 * resuming, a Range header. The body streams through a ProgressOutputStream that either appends to
 * the local file or replaces it. Outcomes go to the ResultReceiver: 8345 when the copy completes,
 * 1000 with the bytes written after a socket timeout or socket error, and 9999 with the reason on
 * other failures. On success the unzip Intent is started from the activity's UI thread.
 */
package br.com.ixdaro.target.app.android.services;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import br.com.ixdaro.target.app.android.errors.JsonIoException;
import br.com.ixdaro.target.app.android.model.HttpMethod;
import br.com.ixdaro.target.app.android.model.MetaDados;
import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.storage.DetailsNavigator;
import br.com.ixdaro.target.app.android.storage.HttpClient;
import br.com.ixdaro.target.app.android.storage.OfflineStorage;
import br.com.ixdaro.target.app.android.storage.ProgressOutputStream;
import br.com.ixdaro.target.app.android.view.LoginActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;

public class DownloadTask implements Runnable {

    /**
     * Supplies the application context for the unzip Intent and the UI thread on which that
     * service is started.
     */
    Activity activity;

    /**
     * Chooses POST or GET for the body request and selects url as the base in buildUrl; HEAD is
     * passed to buildUrl only for the range check.
     */
    HttpMethod method;

    /**
     * Base URL for the body request; buildUrl may add a uuid segment and a pos query to it.
     */
    private String url;

    /**
     * Base URL for the HEAD range check, extended by buildUrl in the same way as url.
     */
    private String headUrl;

    /**
     * Local file the body is written to; its existing length is the offset of the Range header
     * when resuming.
     */
    String filePath;

    /**
     * Folder created before the download if missing, then passed to UnzipService as the extraction
     * target.
     */
    String destinationPath;

    /**
     * Compared with AppConstants.typeImages and typeHtml in buildUrl, and echoed in every message
     * sent to the receiver.
     */
    String typeDownload;

    String uuidOwner;

    /**
     * Goes into a full image URL only when no last offline uuid is found.
     */
    String uuidDifference;

    /**
     * Identifies the row in every receiver message and is forwarded to UnzipService.
     */
    String rowTagId;

    /**
     * Expected total size, handed to the progress stream and reported back unchanged.
     */
    long size;

    /**
     * Sent as the pos query value for image downloads.
     */
    int position;

    MetaDados metaDado;

    File cacheFile = new File(AppConstants.pathAppRoot
            + AppConstants.pathFilesJson);

    ResultReceiver receiver;

    /**
     * Assigned only after the body response is accepted, so it stays null when the task fails
     * earlier; cancel and sendProgress both check for that.
     */
    ProgressOutputStream progressStream;

    /**
     * The download file found for metaDado; its path goes to the progress stream, the unzip Intent
     * and the 1000 progress report.
     */
    File jsonTempFile;

    /**
     * Set true after the copy finishes and the 8345 message is sent, before the unzip service
     * actually starts.
     */
    public boolean finished = false;

    /**
     * Shared by every task. The static block sets 60 s to connect and 120 s of read silence; a
     * read timeout raises SocketTimeoutException, which run reports as progress (1000) rather than
     * as an error.
     */
    private static HttpParams params = new BasicHttpParams();

    static {
        HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
        HttpConnectionParams.setSoTimeout(params, 120 * 1000);
    }

    /**
     * Only stores its arguments; no file or network work happens until run.
     */
    public DownloadTask(Activity activity, HttpMethod method, String url,
                        String headUrl, String filePath, String destinationPath,
                        String typeDownload, String uuidOwner, String uuidDifference,
                        String rowTagId, long size, int position, ResultReceiver receiver,
                        MetaDados metaDado) {
        super();
        this.activity = activity;
        this.method = method;
        this.url = url;
        this.headUrl = headUrl;
        this.filePath = filePath;
        this.destinationPath = destinationPath;
        this.typeDownload = typeDownload;
        this.uuidDifference = uuidDifference;
        this.uuidOwner = uuidOwner;
        this.rowTagId = rowTagId;
        this.size = size;
        this.position = position;
        this.receiver = receiver;
        this.metaDado = metaDado;

    }

    /**
     * Delegates to the progress stream; before the body response is accepted progressStream is
     * null and the call does nothing.
     */
    public final void cancel() {
        if (progressStream != null) {
            progressStream.cancel();
        }
    }

    @Override
    public void run() {

        // This local shadows the url field and holds the final body URL; its host also becomes the
        // cookie domain.
        String url = buildUrl(method);

        try {
            // Looked up before any network call; its path travels to the progress stream, the
            // unzip service and progress reports.
            jsonTempFile = DetailsNavigator.findDownloadFile(
                    DetailsNavigator.getDownloadDirectory(), metaDado);

            File destinationFolder = new File(destinationPath);

            if (!destinationFolder.exists()) {
                // mkdirs also creates any missing parent folders.
                destinationFolder.mkdirs();
            }

            File file = new File(filePath);

            Map<String, String> headerMap = new HashMap<String, String>();
            headerMap.put(AppConstants.headerUserAgent, AppConstants.userAgent);

            Map<String, String> cookies = new HashMap<String, String>();
            // The login session id is sent as JSESSIONID, with path "/" and the body URL's host as
            // domain, so requests to that host carry the session.
            cookies.put("JSESSIONID", LoginActivity.gatewayLogin.getSessionId());

            DefaultHttpClient mHttpClient = new DefaultHttpClient(params);
            for (Map.Entry<String, String> entry : cookies.entrySet()) {
                BasicClientCookie clientCookie = new BasicClientCookie(entry.getKey(), entry.getValue());
                clientCookie.setPath("/");
                clientCookie.setDomain((new URL(url)).getHost());
                mHttpClient.getCookieStore().addCookie(clientCookie);
            }

            // Determine whether range support is available
            HttpUriRequest headRequest = HttpClient.headRequest(buildUrl(HttpMethod.HEAD), headerMap);

            // Runs on the same client, so it uses the shared timeouts and the session cookie.
            HttpResponse headResponse = mHttpClient.execute(headRequest, new BasicHttpContext());

            boolean downloadResume = false;
            // Resuming needs both a kept file on disk and an Accept-Ranges header whose value is
            // not none.
            if (file.exists() && supportsRange(headResponse)) {
                downloadResume = true;
            }

            if (downloadResume) {
                // Example: a kept file of 5000 bytes asks for "bytes=5000-", meaning from byte
                // 5000 to the end.
                headerMap.put("Range", "bytes=" + file.length() + "-");
            }

            HttpRequestBase request = null;
            if (method == HttpMethod.POST) {
                // Both builders get null as the second argument and the same header map, which
                // includes Range when resuming.
                request = HttpClient.postRequest(url, null, headerMap);
            } else {
                request = HttpClient.getRequest(url, null, headerMap);
            }

            HttpResponse response = mHttpClient.execute(request, new BasicHttpContext());

            HttpEntity entity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            // This text becomes the IOException message and so the reason that sendError sends
            // with 9999.
            String error = "Código: " + statusCode + " - Mensagem: "
                    + HttpClient.getStatusMessage(statusCode);
            // An error reply is not saved; it is reported as a failure (9999).
            if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
                throw new IOException(error);
            }
            // Only a partial reply (206) continues the kept bytes; a whole file (200) replaces them.
            downloadResume = downloadResume && statusCode == HttpStatus.SC_PARTIAL_CONTENT;

            // The append flag follows downloadResume: true writes after the kept bytes, false
            // truncates the file first.
            FileOutputStream fileStream = new FileOutputStream(file, downloadResume);

            // file.length() is read after opening, so the starting count is the kept length when
            // appending (e.g. 5000) and 0 after truncation.
            progressStream = new ProgressOutputStream(jsonTempFile, metaDado,
                    typeDownload, rowTagId, this.size, file.length(), receiver,
                    fileStream);

            try {
                // copyLarge copies until the body ends; the finally closes the file and shuts down
                // the client's connections even when the copy fails.
                IOUtils.copyLarge(entity.getContent(), progressStream);
            } finally {
                fileStream.close();
                mHttpClient.getConnectionManager().shutdown();
            }

            Bundle resultData = new Bundle();
            resultData.putString("typeDownload", typeDownload);
            resultData.putString("rowTagId", rowTagId);
            resultData.putLong("size", size);
            // Unlike the 1000 report, this 8345 message carries metaDado and a fixed bytesWritten
            // of -1 instead of a count.
            resultData.putLong("bytesWritten", -1);
            resultData.putParcelable("metaDado", metaDado);
            receiver.send(8345, resultData);

            final Intent intent = new Intent(
                    activity.getApplicationContext(), UnzipService.class);

            intent.putExtra("post", false);
            intent.putExtra("isResuming", false);

            // The unzip Intent carries the same paths, identity and receiver, so UnzipService
            // reports to the same caller.
            intent.putExtra("filePath", filePath);
            intent.putExtra("jsonTempPath", jsonTempFile.getAbsolutePath());
            intent.putExtra("destinationPath", destinationPath);
            intent.putExtra("typeDownload", typeDownload);
            intent.putExtra("rowTagId", rowTagId);
            intent.putExtra("metaDado", metaDado);
            intent.putExtra("receiver", receiver);

            // Set before the service starts, because startService runs later on the UI thread.
            finished = true;

            // startService is posted to the activity's UI thread, and run returns without waiting
            // for it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    activity.startService(intent);
                }
            });

        } catch (JsonIoException e) {
        } catch (SocketTimeoutException e) {
            // A timeout sends 1000 with the bytes written so far; the partial file stays in place,
            // so a later run can resume from its length.
            sendProgress();
            Logger.getLogger(DownloadTask.class.getName()).log(Level.SEVERE,
                    e.getMessage(), e);
        } catch (SocketException e) {
            // A socket error is handled like a timeout. This catch must come before the
            // IOException catch, since Java rejects a subclass catch placed after its superclass.
            sendProgress();
            Logger.getLogger(DownloadTask.class.getName()).log(Level.SEVERE,
                    e.getMessage(), e);
        } catch (FileNotFoundException e) {
            // Missing files, other IOExceptions such as a status other than 200 or 206, and any
            // other Exception all send 9999 with the exception message.
            sendError(e);
            Logger.getLogger(DownloadTask.class.getName()).log(Level.SEVERE,
                    e.getMessage(), e);
        } catch (IOException e) {
            sendError(e);
            Logger.getLogger(DownloadTask.class.getName()).log(Level.SEVERE,
                    e.getMessage(), e);
        } catch (Exception e) {
            sendError(e);
            Logger.getLogger(DownloadTask.class.getName()).log(Level.SEVERE,
                    e.getMessage(), e);
        }

    }

    /**
     * Returns true at the first Accept-Ranges header whose value is not none, such as "bytes"; no
     * such header gives false.
     */
    private static boolean supportsRange(HttpResponse headResponse) {

        boolean acceptRanges = false;
        Header[] headers = headResponse.getAllHeaders();

        for (int i = 0; i < headers.length; i++) {
            // Header names are compared ignoring case, as HTTP defines them. Any value but "none"
            // counts.
            if (headers[i].getName().equalsIgnoreCase("Accept-Ranges")
                    && !headers[i].getValue().trim().equalsIgnoreCase("none")) {
                acceptRanges = true;
                break;
            }
        }

        return acceptRanges;

    }

    /**
     * The reason is e.getMessage(), so for a rejected status it is the "Código: ... - Mensagem:
     * ..." text built in run.
     */
    private void sendError(Exception e) {
        Bundle bundle = new Bundle();
        bundle.putString("typeDownload", typeDownload);
        bundle.putString("rowTagId", rowTagId);
        bundle.putString("reason", e.getMessage());
        receiver.send(9999, bundle);
    }

    /**
     * Reports the total size and the bytes written so far, or 0 when the failure came before the
     * body stream was created.
     */
    private void sendProgress() {

        Bundle resultData = new Bundle();
        resultData.putString("typeDownload", typeDownload);
        resultData.putString("rowTagId", rowTagId);
        resultData.putString("jsonTempPath", jsonTempFile.getAbsolutePath());
        resultData.putLong("size", size);

        if (progressStream != null) {
            resultData.putLong("bytesWritten", progressStream.getBytesWritten());
        } else {
            resultData.putLong("bytesWritten", 0);
        }
        receiver.send(1000,
                resultData);
    }

    /**
     * Builds the request URL. A full-type image download gets "/{lastOfflineUuid}/?pos=N",
     * "/{uuidDifference}/?pos=N" or "/?pos=N". Other image downloads get "/?pos=N". HTML and any
     * other type use the base URL unchanged.
     */
    private String buildUrl(HttpMethod method) {

        /**
         * Estabelece a url base do método escolhido
         */
        String prefix = (method == HttpMethod.HEAD) ? headUrl : url;

        String out = prefix;

        /**
         * Caso seja a tarefa de download de imagens
         */
        if (typeDownload.equals(AppConstants.typeImages)) {

            /**
             * Caso seja um download completo
             */
            if (metaDado.getType().equals(AppConstants.typeFull)) {

                Date lastUpdateDate = null;
                String lastOfflineUuid = null;

                try {
                    // A failed lookup is logged and leaves lastUpdateDate null, which skips the
                    // uuid branch, so even a full image download then returns the prefix
                    // unchanged.
                    lastUpdateDate = OfflineStorage
                            .findLatestStartedDate(LoginActivity.targetAppLogin.getUuidInstituicao());
                } catch (Exception e) {
                    Logger.getLogger(DownloadTask.class.getName()).log(
                            Level.SEVERE, e.getMessage(), e);
                }

                if (lastUpdateDate != null) {

                    SimpleDateFormat simpleDateFormat;
                    try {

                        // The pattern requires milliseconds and a numeric zone offset. A parse
                        // failure lands in the catch, which leaves the uuid empty.
                        simpleDateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ",
                                AppConstants.localePtBr);
                        Date metaDadoDate = simpleDateFormat
                                .parse(metaDado.getStartedDate());

                        // before, after and equals cover every pair of dates, so one branch always
                        // runs when parsing succeeds.
                        boolean isBefore = lastUpdateDate.before(metaDadoDate);
                        boolean isAfter = lastUpdateDate.after(metaDadoDate);

                        // The last offline's uuid is fetched only when the stored last update is
                        // older than the MetaDados date. An equal or newer date leaves it empty.
                        if (isBefore) {
                            lastOfflineUuid = OfflineStorage
                                    .findLatestOfflineUuid(LoginActivity.targetAppLogin.getUuidInstituicao());
                        } else if (isAfter) {
                            lastOfflineUuid = "";
                        } else if (lastUpdateDate.equals(metaDadoDate)) {
                            lastOfflineUuid = "";
                        }
                    } catch (Exception e) {
                        Logger.getLogger(DownloadTask.class.getName()).log(
                                Level.SEVERE, e.getMessage(), e);
                        lastOfflineUuid = "";
                    }

                    if (lastOfflineUuid != "") {
                        // Example: with position 3 and a last offline uuid, the result is prefix +
                        // "/" + uuid + "/?pos=3".
                        out = prefix + "/" + lastOfflineUuid + "/"
                                + "?pos=" + position;
                    } else if (uuidDifference != null) {
                        // Example: with no last offline uuid, position 3 and a uuidDifference of
                        // "abc", the result is prefix + "/abc/?pos=3".
                        out = prefix + "/" + uuidDifference + "/" + "?pos="
                                + position;
                    } else {
                        out = prefix + "/" + "?pos=" + position;
                    }
                }

            } else {
                // A non-full image download ignores both uuids; position 3 gives prefix +
                // "/?pos=3".
                out = prefix + "/" + "?pos=" + position;
            }

            /**
             * Caso seja a Tarefa de download de topologia
             */
        } else if (typeDownload.equals(AppConstants.typeHtml)) {

            // a url base é usada sem alterações

        }

        return out;
    }
}
