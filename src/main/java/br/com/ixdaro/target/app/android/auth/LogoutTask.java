/*
 * Sends a logout POST to the gateway host and port received at login, authenticated by the
 * JSESSIONID from gatewayLogin. Back on the main thread it finishes the given activity and reopens
 * LoginActivity. Network errors are only logged, so the user is always taken back to login
 * whatever the server answers. It needs a completed online login, because it reads
 * LoginActivity.gateway and gatewayLogin.
 */
package br.com.ixdaro.target.app.android.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import br.com.ixdaro.target.app.android.R;
import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.storage.HttpClient;
import br.com.ixdaro.target.app.android.view.LoginActivity;

import org.apache.http.impl.client.DefaultHttpClient;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encerra a sessão no servidor e volta para a tela de login.
 */
public class LogoutTask extends AsyncTask<Void, Void, Void> {

    private Activity activity;

    public LogoutTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... nothing) {
        Map headers = new HashMap();
        headers.put(AppConstants.headerUserAgent, AppConstants.userAgent);
        // The cookie header is built by hand because a new DefaultHttpClient starts with an empty
        // cookie store.
        headers.put("Cookie", "JSESSIONID=" + LoginActivity.gatewayLogin.getSessionId());
        try {
            // No form parameters are sent and the response is never read; the server's answer does
            // not change what happens next.
            new DefaultHttpClient().execute(HttpClient.postRequest("http://" + LoginActivity.gateway.getHost() + ":"
                    + LoginActivity.gateway.getPort() + AppConstants.pathLogout, null, headers));
        } catch (Exception ex) {
            Logger.getLogger(LogoutTask.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        activity.finish();
        activity.overridePendingTransition(R.anim.fadeout, R.anim.fadein);

        Intent intent = new Intent(activity, LoginActivity.class);
        // CLEAR_TOP removes activities above an existing LoginActivity in the task, so back does
        // not return to screens of the closed session.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
