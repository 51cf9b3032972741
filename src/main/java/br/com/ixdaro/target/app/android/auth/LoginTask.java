/*
 * Runs the online login off the main thread and then continues with whatever the caller asked for.
 * It shows a blocking progress dialog, posts the e-mail and key as a form to the login server, and
 * reads the session cookie plus the institution and gateway objects from the JSON reply. On
 * success it fills the static login state in LoginActivity and records the account in
 * OfflineStorage. onPostExecute then picks the follow-up from how the task was built and where it
 * runs: resume a download in DetailsFragment, reload the year list in MainViewActivity, or open
 * MainViewActivity. Any failure ends as a false result whose exception message is shown in an
 * error dialog.
 */
package br.com.ixdaro.target.app.android.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import br.com.ixdaro.target.app.android.R;
import br.com.ixdaro.target.app.android.errors.JsonException;
import br.com.ixdaro.target.app.android.model.Gateway;
import br.com.ixdaro.target.app.android.model.Login;
import br.com.ixdaro.target.app.android.model.MetaDadosEntries;
import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.storage.DialogUtil;
import br.com.ixdaro.target.app.android.storage.HttpClient;
import br.com.ixdaro.target.app.android.storage.OfflineStorage;
import br.com.ixdaro.target.app.android.view.LoginActivity;
import br.com.ixdaro.target.app.android.view.MainViewActivity;
import br.com.ixdaro.target.app.android.view.fragments.DetailsFragment;

import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Autentica e-mail e chave no servidor, guarda a sessão e a conta, e segue com o que a tela pediu:
 * abrir a tela principal, carregar os anos ou continuar um download.
 */
public class LoginTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Held weakly so a pending task does not keep a closed screen alive; every use reads it again
     * with get().
     */
    private WeakReference<Activity> activityRef;
    /**
     * Set only by the download constructor; when it is non-null, a successful login resumes that
     * download instead of navigating.
     */
    private MetaDadosEntries downloadEntries;
    private int position;
    private String name;
    private File jsonFile;
    private ProgressDialog progressDialog;
    /**
     * Message of the exception caught in doInBackground; it is written on the worker thread and
     * read in onPostExecute, which AsyncTask runs afterwards.
     */
    private String errorMessage;

    public LoginTask(Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Used when a download needs a fresh session: position, name and jsonFile are passed unchanged
     * to DetailsFragment.startDownloadItem after a successful login.
     */
    public LoginTask(Activity activity, MetaDadosEntries downloadEntries, int position, String name, File jsonFile) {
        this(activity);
        this.downloadEntries = downloadEntries;
        this.position = position;
        this.name = name;
        this.jsonFile = jsonFile;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activityRef.get(), ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setTitle("Aguarde");
        progressDialog.setMessage("Autenticando usuário");
        // Not cancelable, so the user cannot dismiss it while the request is in flight; only
        // onPostExecute closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... credentials) {
        // The order is fixed as execute(email, key); both values are sent as form fields and kept
        // in the Login objects built below.
        String email = credentials[0];
        String key = credentials[1];
        try {
            Map params = new HashMap();
            params.put("email", email);
            params.put("key", key);
            Map headers = new HashMap();
            headers.put(AppConstants.headerUserAgent, AppConstants.userAgent);
            // A new client per login, so its cookie store holds only the cookies set by this
            // response, which is where the session id is read from.
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(HttpClient.postRequest("http://" + AppConstants.serverHost + ":"
                    + AppConstants.serverPort + AppConstants.pathLogin, params, headers));
            int statusCode = response.getStatusLine().getStatusCode();
            // The body is read before the status check; for a non-200 status it is discarded and
            // the error text comes from getStatusMessage, so 401 yields "Não autorizado".
            String body = EntityUtils.toString(response.getEntity(), AppConstants.charsetUtf8);
            if (statusCode != 200) {
                throw new JsonException(HttpClient.getStatusMessage(statusCode));
            }
            // Stays null when the server sets no JSESSIONID cookie; if several are present, the
            // last one in the store wins.
            String sessionId = null;
            for (Cookie cookie : client.getCookieStore().getCookies()) {
                if (cookie.getName().equals("JSESSIONID")) {
                    sessionId = cookie.getValue();
                }
            }
            // getJSONObject, getString and getInt throw on a missing key or a wrong type, and the
            // catch turns that into a failed login. The reply must therefore carry
            // institution.name, uuid and id and gateway.host, port and path.
            JSONObject reply = new JSONObject(body);
            JSONObject institution = reply.getJSONObject("institution");
            JSONObject jGateway = reply.getJSONObject("gateway");
            String nameInstitution = institution.getString("name");
            String uuidInstitution = institution.getString("uuid");

            // Two Login objects are kept. targetAppLogin has no session but carries the
            // institution, whose uuid DetailsNavigator uses for the download folder. gatewayLogin
            // carries the session id that LogoutTask sends as a cookie.
            Login login = new Login(email, key, null);
            login.setInstitution(nameInstitution);
            login.setUuidInstituicao(uuidInstitution);
            LoginActivity.targetAppLogin = login;
            LoginActivity.gatewayLogin = new Login(email, key, sessionId);
            // The content server address comes from the reply, while the login itself went to
            // AppConstants.serverHost and serverPort; institutionId comes from the institution
            // object, not from the gateway object.
            LoginActivity.gateway = new Gateway(jGateway.getString("host"), jGateway.getInt("port"),
                    jGateway.getString("path"), institution.getInt("id"));
            // Set last, so it becomes true only after all three static values above are filled; if
            // parsing fails earlier, it keeps its previous value.
            LoginActivity.isLoggedIn = true;

            // Guarda a conta para o login offline e para a lista de contas
            if (!OfflineStorage.usersFile.exists()) {
                // The first account creates the users file; later accounts are appended only when
                // the same e-mail and institution uuid pair is not already stored, so repeated
                // logins add no duplicates.
                OfflineStorage.saveUser(email, key, nameInstitution, uuidInstitution);
            } else if (!OfflineStorage.hasUser(email, uuidInstitution)) {
                OfflineStorage.appendUser(email, key, nameInstitution, uuidInstitution);
            }
            return true;
        } catch (Exception ex) {
            // Kept for the dialog in onPostExecute; the stack trace goes only to the log.
            errorMessage = ex.getMessage();
            Logger.getLogger(LoginTask.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Activity activity = activityRef.get();
        // Branch order matters: a failure always shows the error, even when a download was
        // requested, and a requested download takes precedence over the screen type.
        if (!result) {
            DialogUtil.showMessageDialog(activity, AppConstants.titleError, errorMessage);
        } else if (downloadEntries != null) {
            // Expects details_frag in this activity's layout; exceptions from startDownloadItem
            // are only logged, so the user gets no dialog for them.
            DetailsFragment details = (DetailsFragment) activity.getFragmentManager().findFragmentById(R.id.details_frag);
            try {
                details.startDownloadItem(downloadEntries, position, name, jsonFile);
            } catch (Exception ex) {
                Logger.getLogger(LoginTask.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (activity instanceof MainViewActivity) {
            // Already on the main screen, so only the year list is reloaded rather than opening a
            // second MainViewActivity.
            new YearListTask((MainViewActivity) activity).execute();
        } else {
            // From any other screen the main screen is opened with the fade animation; this
            // activity is not finished here.
            activity.startActivity(new Intent(activity, MainViewActivity.class));
            activity.overridePendingTransition(R.anim.fadeout, R.anim.fadein);
        }
    }
}
