/*
 * Fetches the available years from the gateway on a background thread behind a cancelable progress
 * dialog. It then hands them, newest first, to the files fragment's year spinner. loadYears builds
 * the request from the static gateway settings and session, fills the years field and records
 * errorMessage when it catches an exception. onPostExecute uses the Boolean result either to
 * populate the spinner or to show an error dialog. Dismissing the dialog cancels the task.
 */
package br.com.ixdaro.target.app.android.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import br.com.ixdaro.target.app.android.R;
import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.storage.DialogUtil;
import br.com.ixdaro.target.app.android.storage.HttpClient;
import br.com.ixdaro.target.app.android.view.LoginActivity;
import br.com.ixdaro.target.app.android.view.MainViewActivity;
import br.com.ixdaro.target.app.android.view.fragments.FilesFragment;
import br.com.ixdaro.target.app.android.errors.JsonException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class YearListTask extends AsyncTask {

    ProgressDialog progressDialog;
    WeakReference<Activity> activityRef;
    private String errorMessage;
    /**
     * Used as the title of the error dialog, with errorMessage as its body.
     */
    private String loadErrorText = "Erro ao carregar lista de anos disponíveis";
    /**
     * Holds Integer year values; filled only on the background thread and read in onPostExecute.
     */
    ArrayList years = new ArrayList();
    /**
     * Strong reference, also held through activityRef; onPostExecute uses it to find the files
     * fragment.
     */
    MainViewActivity activity;

    @Override
    protected void onPostExecute(Object o) {
        Boolean result = (Boolean) o;
        Activity activity = activityRef.get();
        if (result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            FilesFragment filesFrag = (FilesFragment) this.activity.getFragmentManager().findFragmentById(R.id.files_frag);
            filesFrag.populateYearSpinner(years);
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            DialogUtil.showMessageDialog(activity, loadErrorText, errorMessage);
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return loadYears();
    }

    public YearListTask(MainViewActivity activity) {
        this.activityRef = new WeakReference(activity);
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        Activity activity = activityRef.get();
        progressDialog = new ProgressDialog(activity, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);//Criando o LoadingDialog
        progressDialog.setTitle("Aguarde");
        progressDialog.setMessage("Carregando lista de anos disponíveis");
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // AsyncTask.cancel makes the framework call onCancelled instead of onPostExecute,
                // so neither the spinner nor the error dialog is shown.
                cancel(true);
            }
        });
        progressDialog.show();
    }

    private Boolean loadYears() {
        // Built from the gateway's host and port, the years path, then the gateway path, always
        // over plain http.
        String httpUrl = "http://" + LoginActivity.gateway.getHost() + ":" + LoginActivity.gateway.getPort()
                + AppConstants.pathYearsAll + "/" + LoginActivity.gateway.getPath();
        Map headers = new HashMap();
        headers.put(AppConstants.headerUserAgent, AppConstants.userAgent);
        Map cookies = new HashMap();
        // The stored session id is sent as the JSESSIONID cookie.
        cookies.put("JSESSIONID", LoginActivity.gatewayLogin.getSessionId());
        try {
            JSONObject jsonObjectReceived = HttpClient.request(httpUrl, headers, cookies);
            // Verifica a existência da chave "statusCode"
            int responseCode = jsonObjectReceived.getInt("statusCode");
            // Verifica se o status code foi 200
            if (responseCode == 200) {
                // Obtendo o JsonObject de anoList
                JSONObject anoList = jsonObjectReceived.getJSONObject("body").getJSONObject("anoList");
                // Verificando se o anoList trouxe mais de um ano
                if (!(anoList.get("ano") instanceof JSONObject)) {
                    // Se for um JsonArray haverá a necessidade de colocá-los em um Array primitivo, para manipulá-lo
                    JSONArray anos = anoList.getJSONArray("ano");
                    // O array tem o mesmo tamanho que o JsonArray obtido
                    int[] anoS = new int[anos.length()];
                    // Set by the inner scan and tested after it, so a year is added only when no
                    // existing entry equals it.
                    boolean exists = false;
                    // Laço que coloca todos os valores do JsonArray para o array primitivo
                    for (int j = 0; j < anos.length(); j++) {
                        // Colocando o valor em cada espaço do array de inteiros
                        anoS[j] = anos.getJSONObject(j).getInt("valorAno");
                        for (int i = 0; i < years.size(); i++) {
                            if ((int) years.get(i) == anoS[j]) {
                                exists = true;
                                break;
                            }
                            exists = false;
                        }
                        if (!exists) {
                            // A zero valorAno is skipped. Example: [2019, 2020, 2019, 0] leaves
                            // years as 2019, 2020 before sorting.
                            if (anoS[j] != 0) {
                                years.add(anoS[j]);
                            }
                        }
                    }
                    // Sorts in descending order, so 2019, 2020 becomes 2020, 2019 and the newest
                    // year comes first.
                    Collections.sort(years, new Comparator() {

                        @Override
                        public int compare(Object o1, Object o2) {
                            Integer a = (Integer) o1;
                            Integer b = (Integer) o2;
                            if (a > b) {
                                return -1;
                            } else {
                                if (a < b) {
                                    return 1;
                                }
                            }
                            return 0;
                        }
                    });
                    return true;
                } else {
                    // The single-object case adds the year without the zero or duplicate checks.
                    int year = anoList.getJSONObject("ano").getInt("valorAno");
                    years.add(year);
                    return true;
                }

            } else {
                String restFormat = "Status Code: " + responseCode + " - Mensagem: "
                        + HttpClient.getStatusMessage(responseCode);
                // A non-200 status becomes a JsonException carrying the status text, which is
                // caught below and reported as a failure.
                throw new JsonException(HttpClient.getStatusMessage(responseCode));
            }
        } catch (Exception ex) {
            // A missing key, a parse error or a request failure all end here: the message is
            // stored for the dialog and false is returned.
            errorMessage = ex.getMessage();
            Logger.getLogger(YearListTask.class.getName()).log(Level.SEVERE, null, ex);
            return false;

        }
    }
}
