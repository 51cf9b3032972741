/*
 * Keeps the offline app's state in JSON files: a users file of logged-in accounts, a downloads
 * index whose "files" array holds one metadata record per saved download, and per-download
 * progress files that hold "downloadContent" with "metaDado" and "pendingComponents". Each method
 * parses a whole file, works on the parsed objects in memory and, when it changes anything,
 * rewrites the whole file. saveUser creates the users file that appendUser, hasUser, loadLogins
 * and getToken then expect to exist. saveDownloadContent creates a progress file that the load,
 * update and remove methods read and rewrite, and removePendingComponent deletes it once nothing
 * is pending. Most methods that touch downloads or progress files are static synchronized, so they
 * run one at a time across the class.
 */
package br.com.ixdaro.target.app.android.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import br.com.ixdaro.target.app.android.R;
import br.com.ixdaro.target.app.android.model.Login;
import br.com.ixdaro.target.app.android.model.MetaDados;
import br.com.ixdaro.target.app.android.model.MetaDadosEntries;
import br.com.ixdaro.target.app.android.model.PendingComponent;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OfflineStorage {

    /**
     * Users file: a JSON object whose "users" array holds entries of email, token, institution and
     * uuidInstituicao. The path is fixed once, at class load, from AppConstants.
     */
    public static final File usersFile = new File(AppConstants.pathAppRoot + AppConstants.pathUsersJson);
    /**
     * Downloads index read by hasDownload, listDownloadsByInstitution, removeDownload, both
     * findLatest methods and findDirectory. It is a JSON object whose "files" array holds one
     * metadata record per download.
     */
    public static final File downloadsFile = new File(AppConstants.pathAppRoot + AppConstants.pathFilesJson);

    /**
     * Starts the users file over with a single entry and drops any accounts it held. appendUser
     * adds to an existing file and needs this one to exist first.
     */
    public static void saveUser(String email, String token, String institution, String uuidInstituicao) throws IOException {
        JSONObject jo = new JSONObject();
        JSONObject userEntry = new JSONObject();
        userEntry.put("email", email);
        userEntry.put("token", token);
        userEntry.put("institution", institution);
        userEntry.put("uuidInstituicao", uuidInstituicao);
        JSONArray jArray = new JSONArray();
        jArray.add(userEntry);
        jo.put("users", jArray);

        // FileWriter truncates the file, so the old content is gone before the new text is
        // written.
        FileWriter fileWriter = new FileWriter(usersFile);
        fileWriter.write(jo.toString());
        fileWriter.flush();
        fileWriter.close();
    }

    /**
     * Parses the current file, adds the entry at the end of the "users" array and rewrites the
     * whole file. Nothing checks for an entry with the same email and institution, so calling it
     * twice leaves two; hasUser can be asked first. A missing file makes the FileReader throw
     * FileNotFoundException.
     */
    public static void appendUser(String email, String token, String institution, String uuidInstituicao) throws IOException, ParseException {
        JSONObject jo = new JSONObject();
        JSONParser parser = new JSONParser();
        JSONObject users = (JSONObject) parser.parse(new FileReader(usersFile));
        JSONArray existingEntries = (JSONArray) users.get("users");
        JSONObject userEntry = new JSONObject();
        userEntry.put("email", email);
        userEntry.put("token", token);
        userEntry.put("institution", institution);
        userEntry.put("uuidInstituicao", uuidInstituicao);
        existingEntries.add(userEntry);
        // The parsed array, now holding the new entry, goes into a fresh root object, so other
        // top-level keys of the old file are not carried over.
        jo.put("users", existingEntries);

        FileWriter fileWriter = new FileWriter(usersFile);
        fileWriter.write(jo.toString());
        fileWriter.flush();
        fileWriter.close();
    }

    /**
     * Uses the org.json classes instead of json-simple. An entry lacking "email" or
     * "uuidInstituicao" makes getString throw JSONException, and the file is then left untouched.
     * When the file does not exist, nothing happens.
     */
    public static void removeUser(String email, String uuidInstitutionSelected) throws org.json.JSONException, IOException {
        if (usersFile != null && usersFile.exists()) {
            org.json.JSONObject assets = new org.json.JSONObject(FileUtils.readFileToString(usersFile));
            org.json.JSONArray users = assets.getJSONArray("users");
            int size = users.length();
            // Builds a filtered copy instead of removing from users while indexing, so the loop
            // bound size stays valid for the whole loop.
            org.json.JSONArray newAssets = new org.json.JSONArray();

            for (int i = 0; i < size; i++) {
                org.json.JSONObject jo = users.getJSONObject(i);
                String userEmail = jo.getString("email");
                String uuidInstitutioJson = jo.getString("uuidInstituicao");
                // Only the entry of this e-mail at this institution goes; other accounts stay.
                if (uuidInstitutioJson.equals(uuidInstitutionSelected) && userEmail.equals(email)) {
                    continue;
                }

                newAssets.put(jo);
            }

            assets.put("users", newAssets);
            // Rewrites the file as UTF-8 from the root object. That object was parsed from the
            // file, so any other top-level keys are kept.
            FileUtils.writeStringToFile(usersFile, assets.toString(), Charset.forName("UTF-8").displayName());
        }
    }

    /**
     * Looks up an account by its exact email and token pair. Returns null when the file is missing
     * or no entry matches; otherwise returns a Login built from the first match, with its
     * institution uuid and name set.
     */
    public static Login findLogin(String email, String token) throws IOException, ParseException {
        Login login = null;

        if (usersFile.exists()) {
            JSONParser parser = new JSONParser();
            JSONObject users = (JSONObject) parser.parse(new FileReader(usersFile));
            JSONArray existingEntries = (JSONArray) users.get("users");

            for (int i = 0, len = existingEntries.size(); i < len; i++) {

                JSONObject userEntry = (JSONObject) existingEntries.get(i);

                String userEmail = (String) userEntry.get("email");
                String userToken = (String) userEntry.get("token");

                if (userEmail.equals(email) && userToken.equals(token)) {
                    String uuidInstitution = (String) userEntry.get("uuidInstituicao");
                    String nameInstitution = (String) userEntry.get("institution");
                    login = new Login(userEmail, userToken, null);
                    login.setUuidInstituicao(uuidInstitution);
                    login.setInstitution(nameInstitution);

                    break;
                }

            }

        }

        return login;
    }

    /**
     * Unlike findLogin, this does not check that the file exists, so a missing users file throws
     * FileNotFoundException instead of returning false. Matching uses email plus institution uuid,
     * the same pair removeUser uses as its key.
     */
    public static boolean hasUser(String email, String uuidInstitution) throws IOException, ParseException {

        boolean hasUserRegistered = false;

        JSONParser parser = new JSONParser();
        JSONObject users = (JSONObject) parser.parse(new FileReader(usersFile));
        JSONArray existingEntries = (JSONArray) users.get("users");

        for (int i = 0, len = existingEntries.size(); i < len; i++) {

            JSONObject userEntry = (JSONObject) existingEntries.get(i);

            String userEmail = (String) userEntry.get("email");
            String uuidInstitutionOff = (String) userEntry.get("uuidInstituicao");

            // Stops at the first match; an entry lacking "email" gives a null userEmail and a
            // NullPointerException here.
            if (userEmail.equals(email) && uuidInstitutionOff.equals(uuidInstitution)) {
                hasUserRegistered = true;
                break;
            }
        }

        return hasUserRegistered;
    }

    /**
     * Returns one Login per entry in file order, duplicates included. Tokens are not read, so
     * callers that need one use getToken. An empty "users" array gives an empty list.
     */
    public static List<Login> loadLogins() throws IOException, ParseException {
        List<Login> logins = new ArrayList<Login>();
        JSONParser parser = new JSONParser();
        JSONObject users = (JSONObject) parser.parse(new FileReader(usersFile));
        JSONArray existingEntries = (JSONArray) users.get("users");

        for (int i = 0, len = existingEntries.size(); i < len; i++) {

            JSONObject userEntry = (JSONObject) existingEntries.get(i);

            String email = (String) userEntry.get("email");
            String nameInstitution = (String) userEntry.get("institution");
            String uuidInstitution = (String) userEntry.get("uuidInstituicao");
            // The second constructor argument here is the institution name, not a token.
            Login login = new Login(email, nameInstitution);
            login.setUuidInstituicao(uuidInstitution);
            logins.add(login);
        }

        return logins;
    }

    /**
     * Returns "" when no entry matches.
     */
    public static String getToken(String email, String uuidInstitution) throws IOException, ParseException {
        String accessToken = "";
        JSONParser parser = new JSONParser();
        JSONObject users = (JSONObject) parser.parse(new FileReader(usersFile));
        JSONArray existingEntries = (JSONArray) users.get("users");

        for (int i = 0, len = existingEntries.size(); i < len; i++) {

            JSONObject userEntry = (JSONObject) existingEntries.get(i);

            String userEmail = (String) userEntry.get("email");
            String uuidInstitutionOff = (String) userEntry.get("uuidInstituicao");
            // The loop does not stop at a match, so when the same email and institution appear
            // twice, the token of the last one wins: entries A:t1 then A:t2 give t2.
            accessToken = (userEmail.equals(email) && uuidInstitutionOff.equals(uuidInstitution))
                ? (String) userEntry.get("token")
                : accessToken;
        }

        return accessToken;
    }

    /**
     * Builds the metadata record of a download, adds it to the downloads index under directory,
     * and returns true whenever it does not throw. The record gets a "dataDownload" stamp of the
     * current time as dd/MM/yyyy HH:mm and a "directory" path where the download's files are kept.
     */
    public static synchronized boolean saveMetaData(Context context, MetaDados metaDado, String directory) throws IOException, ParseException {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The storage root is the one the user chose, read from the default SharedPreferences,
        // falling back to the external storage directory when none has been chosen.
        String pathDefaultStorage = prefs.getString(DeviceUtil.getStringResource(context, R.string.op_select_storage_key), Environment.getExternalStorageDirectory().getAbsolutePath());
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", AppConstants.localePtBr);
        Date date = new Date();
        String dataDownload = dateFormat.format(date);
        int codigoInstituicao = metaDado.getCodigoInstituicao();
        int ano = metaDado.getAno();
        String uuidInstituicao = metaDado.getUuidInstituicao();
        String offlineUuid = metaDado.getOfflineUuid();
        String sigla = metaDado.getSigla();
        String nameInst = metaDado.getNameInst();
        String startedDate = metaDado.getStartedDate();
        String name = metaDado.getName();
        String finishedDate = metaDado.getFinishedDate();
        String type = metaDado.getType();
        long size = metaDado.getSize();
        List<Long> sizeImages = metaDado.getSizeImages();
        int countImages = metaDado.getCountImages();
        JSONArray jaSizes = new JSONArray();

        // The path is root + appFolderName + separator + institution uuid + separator + type +
        // separator + offlineUuid, with appFolderName appended to the root directly. Example:
        // offline uuid u1 of type T at institution i1 gives root + appFolderName + /i1/T/u1.
        StringBuilder sb = new StringBuilder(pathDefaultStorage);
        sb.append(AppConstants.appFolderName);
        sb.append(File.separator);
        sb.append(uuidInstituicao);
        sb.append(File.separator);
        sb.append(type);
        sb.append(File.separator);
        sb.append(offlineUuid);

        // For presentation downloads the offline uuid is repeated as a subfolder, so u1 ends in
        // /u1/u1. findDirectory returns this stored string as is.
        if (type.equals(AppConstants.typePresentation)) {
            sb.append(File.separator);
            sb.append(offlineUuid);

        }

        // Boxed longs go into the JSON array in list order; listDownloadsByInstitution and
        // loadDownloadContent read them back as Long.
        for (int i = 0; i < sizeImages.size(); i++) {
            long sze = sizeImages.get(i);
            jaSizes.add(i, sze);
        }

        JSONObject metaDadoJson = new JSONObject();
        metaDadoJson.put("dataDownload", dataDownload);
        metaDadoJson.put("codigoInstituicao", codigoInstituicao);
        metaDadoJson.put("ano", ano);
        metaDadoJson.put("uuidInstituicao", uuidInstituicao);
        metaDadoJson.put("offlineUuid", offlineUuid);
        metaDadoJson.put("sigla", sigla);
        metaDadoJson.put("nameInst", nameInst);
        metaDadoJson.put("startedDate", startedDate);
        metaDadoJson.put("name", name);
        metaDadoJson.put("finishedDate", finishedDate);
        metaDadoJson.put("type", type);
        metaDadoJson.put("size", size);
        metaDadoJson.put("sizeImages", jaSizes);
        metaDadoJson.put("countImages", countImages);
        metaDadoJson.put("directory", sb.toString());

        // The index written is directory + pathFilesJson, while the readers use downloadsFile,
        // built from AppConstants.pathAppRoot. They see this record only when directory names that
        // same root.
        File fFiles = new File(directory + AppConstants.pathFilesJson);
        // primeira vez que eh salvo um download
        if (!fFiles.exists()
        ) {
            JSONObject downloadsContainer = new JSONObject();
            JSONArray jArray = new JSONArray();
            jArray.add(metaDadoJson);
            downloadsContainer.put("files", jArray);
            FileWriter fileWriter = new FileWriter(fFiles);
            fileWriter.write(downloadsContainer.toString());
            fileWriter.flush();
            fileWriter.close();
        } else {
            JSONObject jo = new JSONObject();
            JSONParser parser = new JSONParser();
            JSONObject existingDataJson = (JSONObject) parser.parse(new FileReader(fFiles));
            JSONArray downloads = (JSONArray) existingDataJson.get("files");
            downloads.add(metaDadoJson);
            jo.put("files", downloads);
            FileWriter fileWriter = new FileWriter(fFiles);
            fileWriter.write(jo.toString());
            fileWriter.flush();
            fileWriter.close();

        }

        return true;
    }

    /**
     * True when some index record has both this offlineUuid and this institution uuid. A missing
     * index gives false, and so does a malformed one, which is also logged.
     */
    public static boolean hasDownload(String offlineUuid, String uuidInstitution) throws IOException {

        boolean hasDownload = false;
        if (downloadsFile.exists()) {
            try {
                JSONParser parser = new JSONParser();
                JSONObject downloadsContainer = (JSONObject) parser.parse(new FileReader(downloadsFile));
                JSONArray downloads = (JSONArray) downloadsContainer.get("files");

                for (int i = 0, len = downloads.size(); i < len; i++) {

                    JSONObject downloadJson = (JSONObject) downloads.get(i);

                    String uuidOff = (String) downloadJson.get("offlineUuid");
                    String uuidInstitutionOff = (String) downloadJson.get("uuidInstituicao");
                    if (uuidOff.equals(offlineUuid) && uuidInstitutionOff.equals(uuidInstitution)) {
                        hasDownload = true;
                        break;
                    }

                }

            } catch (ParseException jpex) {
                Logger.getLogger(OfflineStorage.class.getName()).log(Level.SEVERE, null, jpex);
            }
        }

        return hasDownload;
    }

    /**
     * Builds a MetaDados for each index record of the institution, in index order. Any failure,
     * including a missing file or a record lacking a field, is logged and returns the records
     * collected so far, possibly none.
     */
    public static List listDownloadsByInstitution(String uuidInstitution) {
        List metaDadosList = new ArrayList();

        try {

            if (downloadsFile != null) {
                JSONParser parser = new JSONParser();
                JSONObject downloadsContainer = (JSONObject) parser.parse(new FileReader(downloadsFile));
                JSONArray downloads = (JSONArray) downloadsContainer.get("files");

                for (int i = 0, len = downloads.size(); i < len; i++) {

                    JSONObject md = (JSONObject) downloads.get(i);
                    String uuidInst = (String) md.get("uuidInstituicao");
                    if (uuidInst.equals(uuidInstitution)) {
                        String dataDownload = (String) md.get("dataDownload");
                        // json-simple parses JSON integers as Long, so each number is unboxed to
                        // long and then narrowed to int: a stored 7 comes back as Long 7 and ends
                        // as int 7.
                        int codInstituicao = (int) (long) ((Long) md.get("codigoInstituicao"));
                        int countImages = (int) (long) ((Long) md.get("countImages"));
                        String uuid = (String) md.get("offlineUuid");
                        String sigla = (String) md.get("sigla");
                        String nameInst = (String) md.get("nameInst");
                        String startedDate = (String) md.get("startedDate");
                        String offPerName = (String) md.get("name");
                        int ano = (int) (long) ((Long) md.get("ano"));
                        String finishedDate = (String) md.get("finishedDate");
                        String type = (String) md.get("type");
                        // "directory" is not read into MetaDados here; findDirectory fetches it
                        // separately by uuid pair.
                        long size = (long) md.get("size");
                        List<Long> sizeImages = new ArrayList<>();
                        JSONArray jSizes = (JSONArray) md.get("sizeImages");
                        for (int j = 0, max = jSizes.size(); j < max; j++) {
                            long sze = (Long) jSizes.get(j);
                            sizeImages.add(sze);
                        }

                        // The institution uuid passed is the argument, which the filter above has
                        // made equal to the record's own value.
                        MetaDados metaDado = new MetaDados(dataDownload, codInstituicao, ano, uuidInstitution, uuid, sigla, nameInst, startedDate, offPerName, finishedDate, type, size, sizeImages,
                            countImages);
                        metaDadosList.add(metaDado);
                    }

                }

            }

        } catch (Exception ex) {
            Logger.getLogger(OfflineStorage.class.getName()).log(Level.SEVERE, null, ex);
        }

        return metaDadosList;
    }

    /**
     * Writes the progress file of an ongoing download: its metadata plus each pending component
     * with its progress. The file is replaced whole, so any earlier content of fSaveProgress is
     * lost. saved is never changed, so the result is true whenever no exception is thrown.
     */
    public static synchronized boolean saveDownloadContent(MetaDadosEntries metadataEntries, File fSaveProgress) throws IOException {
        boolean saved = true;
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", AppConstants.localePtBr);
        Date date = new Date();
        String dataDownload = dateFormat.format(date);
        MetaDados metaDado = metadataEntries.metaDados;
        int codigoInstituicao = metaDado.getCodigoInstituicao();
        int ano = metaDado.getAno();
        String uuidInstituicao = metaDado.getUuidInstituicao();
        String offlineUuid = metaDado.getOfflineUuid();
        String sigla = metaDado.getSigla();
        String nameInst = metaDado.getNameInst();
        String startedDate = metaDado.getStartedDate();
        String name = metaDado.getName();
        String finishedDate = metaDado.getFinishedDate();
        String type = metaDado.getType();
        long size = metaDado.getSize();
        List<Long> sizeImages = metaDado.getSizeImages();
        int countImages = metaDado.getCountImages();
        JSONArray jaSizes = new JSONArray();

        for (int i = 0; i < sizeImages.size(); i++) {
            long sze = sizeImages.get(i);
            jaSizes.add(i, sze);
        }

        // Same fields as saveMetaData's record except "directory". dataDownload is the time of
        // this call, not of the first save.
        JSONObject metaDadoJson = new JSONObject();
        metaDadoJson.put("dataDownload", dataDownload);
        metaDadoJson.put("codigoInstituicao", codigoInstituicao);
        metaDadoJson.put("ano", ano);
        metaDadoJson.put("uuidInstituicao", uuidInstituicao);
        metaDadoJson.put("offlineUuid", offlineUuid);
        metaDadoJson.put("sigla", sigla);
        metaDadoJson.put("nameInst", nameInst);
        metaDadoJson.put("startedDate", startedDate);
        metaDadoJson.put("name", name);
        metaDadoJson.put("finishedDate", finishedDate);
        metaDadoJson.put("type", type);
        metaDadoJson.put("size", size);
        metaDadoJson.put("sizeImages", jaSizes);
        metaDadoJson.put("countImages", countImages);

        JSONObject metaDadoJsonWrapper = new JSONObject();
        metaDadoJsonWrapper.put("metaDado", metaDadoJson);

        // Each PendingComponent is stored under seven keys (type, filePath, uuidOwner,
        // uuidDifference, size, index, progress), the same keys loadDownloadContent and
        // loadPendingComponents read back.
        List<PendingComponent> entries = metadataEntries.entries;
        JSONArray jaEntries = new JSONArray();
        for (int i = 0; i < entries.size(); i++) {
            String entryType = entries.get(i).type;
            String filePath = entries.get(i).filePath;
            String uuidOwner = entries.get(i).uuidOwner;
            String uuidDiff = entries.get(i).uuidDifference;
            long entrySize = entries.get(i).size;
            int entryIndex = entries.get(i).index;
            int progress = entries.get(i).progress;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", entryType);
            jsonObject.put("filePath", filePath);
            jsonObject.put("uuidOwner", uuidOwner);
            jsonObject.put("uuidDifference", uuidDiff);
            jsonObject.put("size", entrySize);
            jsonObject.put("index", entryIndex);
            jsonObject.put("progress", progress);
            jaEntries.add(jsonObject);
        }

        metaDadoJsonWrapper.put("pendingComponents", jaEntries);

        // The resulting shape is an object with "downloadContent", holding "metaDado" and the
        // "pendingComponents" array; matchesDownloadFile, updateProgress and hasNoDownloadContent
        // navigate this path.
        JSONObject container = new JSONObject();
        container.put("downloadContent", metaDadoJsonWrapper);

        FileWriter fWrite = new FileWriter(fSaveProgress);
        fWrite.write(container.toString());
        fWrite.flush();
        fWrite.close();

        return saved;
    }

    /**
     * Removes index records whose offlineUuid equals that of metaDados, whatever their
     * institution, and rewrites the index right after each removal. A missing index throws
     * FileNotFoundException.
     */
    public static synchronized void removeDownload(MetaDados metaDados) throws IOException, ParseException {
        String uuid = metaDados.getOfflineUuid();
        JSONParser parser = new JSONParser();
        JSONObject downloadsContainer = (JSONObject) parser.parse(new FileReader(downloadsFile));
        JSONArray downloadsFiles = (JSONArray) downloadsContainer.get("files");

        for (int i = 0; i < downloadsFiles.size(); i++) {

            JSONObject downloadFile = (JSONObject) downloadsFiles.get(i);
            String offlineUuid = (String) downloadFile.get("offlineUuid");

            if (offlineUuid.equals(uuid)) {
                downloadsFiles.remove(i);

                FileWriter fWrite = new FileWriter(downloadsFile);

                fWrite.write(downloadsContainer.toString());
                fWrite.flush();
                fWrite.close();

            }

        }

    }

    /**
     * Only entries of type typeFull for this institution are considered. Returns null when none
     * match or the index is missing. The date returned is the latest one, the last full update:
     * ImagesInfoTask and DownloadTask ask the server only for the images newer than it, and
     * DeleteFilesTask hands a deleted download's pending images to the next newer one.
     */
    public static synchronized Date findLatestStartedDate(String uuidInstitution) throws IOException, java.text.ParseException, ParseException {
        Date latest = null;
        // The pattern expects timestamps with a literal T, milliseconds and a zone offset; a
        // startedDate in another form throws java.text.ParseException, and the method throws with
        // it.
        SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ", AppConstants.localePtBr);
        JSONParser parser = new JSONParser();
        if (downloadsFile.exists()) {
            JSONObject downloadsContainer = (JSONObject) parser.parse(new FileReader(downloadsFile));
            JSONArray downloadsFiles = (JSONArray) downloadsContainer.get("files");
            int matchCount = 0;

            for (int i = 0, len = downloadsFiles.size(); i < len; i++) {

                JSONObject downloadFile = (JSONObject) downloadsFiles.get(i);
                String type = (String) downloadFile.get("type");
                String uuidInstitutionOff = (String) downloadFile.get("uuidInstituicao");

                if (type.equals(AppConstants.typeFull) && uuidInstitutionOff.equals(uuidInstitution)) {
                    String startedDate = (String) downloadFile.get("startedDate");
                    Date downloadStartedDate = sdfIn.parse(startedDate);

                    // the first matching download seeds the comparison
                    if (matchCount == 0) {
                        matchCount++;
                        latest = downloadStartedDate;
                    }

                    // before() is strict, so when two entries share a startedDate the one seen
                    // first is kept; only the Date value is returned, so ties do not change the
                    // result.
                    latest = latest.before(downloadStartedDate) ? downloadStartedDate : latest;
                }

            }
        }

        return latest;
    }

    /**
     * Same filter and date format as findLatestStartedDate, and the uuid of the same (latest)
     * download. Returns null when no typeFull entry for the institution exists.
     */
    public static synchronized String findLatestOfflineUuid(String uuidInstitution) throws IOException, java.text.ParseException, ParseException {
        String latestUuid = null;
        Date latest = null;
        SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ", AppConstants.localePtBr);
        JSONParser parser = new JSONParser();
        if (downloadsFile.exists()) {
            JSONObject downloadsContainer = (JSONObject) parser.parse(new FileReader(downloadsFile));
            JSONArray downloadsFiles = (JSONArray) downloadsContainer.get("files");
            int matchCount = 0;

            for (int i = 0, len = downloadsFiles.size(); i < len; i++) {

                JSONObject downloadFile = (JSONObject) downloadsFiles.get(i);
                String type = (String) downloadFile.get("type");
                String uuidInstitutionOff = (String) downloadFile.get("uuidInstituicao");

                if (type.equals(AppConstants.typeFull) && uuidInstitutionOff.equals(uuidInstitution)) {
                    String startedDate = (String) downloadFile.get("startedDate");
                    String offlineUuid = (String) downloadFile.get("offlineUuid");
                    Date downloadStartedDate = sdfIn.parse(startedDate);

                    // the first matching download seeds the comparison
                    if (matchCount == 0) {
                        matchCount++;
                        latest = downloadStartedDate;
                    }

                    // The equals branch lets a later entry with the same startedDate take over, so
                    // on a tie the uuid of the last such entry in index order is returned.
                    if (latest.before(downloadStartedDate) || latest.equals(downloadStartedDate)) {
                        latest = downloadStartedDate;
                        latestUuid = offlineUuid;
                    }

                }

            }
        }

        return latestUuid;
    }

    /**
     * Returns the stored "directory" of the record matching both uuids. Returns "" when the index
     * is missing, unreadable or has no match; errors are only logged.
     */
    public static synchronized String findDirectory(MetaDados metaDados) {
        String directory = "";
        String uuidInstitution = metaDados.getUuidInstituicao();
        String offlineUuid = metaDados.getOfflineUuid();
        if (downloadsFile.exists()) {
            try {
                JSONParser parser = new JSONParser();
                JSONObject downloadsContainer = (JSONObject) parser.parse(new FileReader(downloadsFile));
                JSONArray downloadsFiles = (JSONArray) downloadsContainer.get("files");

                for (int i = 0, len = downloadsFiles.size(); i < len; i++) {

                    JSONObject downloadFile = (JSONObject) downloadsFiles.get(i);
                    String offlineUuidInput = (String) downloadFile.get("offlineUuid");
                    String uuidInstitutionOff = (String) downloadFile.get("uuidInstituicao");

                    if (offlineUuidInput.equals(offlineUuid) && uuidInstitutionOff.equals(uuidInstitution)) {
                        directory = (String) downloadFile.get("directory");
                        break;
                    }

                }

            } catch (ParseException jpex) {
                Logger.getLogger(OfflineStorage.class.getName()).log(Level.SEVERE, null, jpex);
            } catch (FileNotFoundException fnfex) {
                Logger.getLogger(OfflineStorage.class.getName()).log(Level.SEVERE, null, fnfex);
            } catch (IOException ioex) {
                Logger.getLogger(OfflineStorage.class.getName()).log(Level.SEVERE, null, ioex);
            }
        }

        return directory;
    }

    /**
     * Tells whether a progress file written by saveDownloadContent belongs to this download, by
     * comparing the offline uuid and institution uuid inside its "metaDado". A missing file or bad
     * JSON gives false.
     */
    public static boolean matchesDownloadFile(String offlineUuid, String uuidInstitution, File fTextFile) throws IOException {
        boolean isMatch = false;
        if (fTextFile.exists()) {
            try {
                JSONParser parser = new JSONParser();
                JSONObject metaDadoContainer = (JSONObject) parser.parse(new FileReader(fTextFile));
                JSONObject downloadJson = (JSONObject) metaDadoContainer.get("downloadContent");
                JSONObject metaDadoJson = (JSONObject) downloadJson.get("metaDado");
                String uuidOff = (String) metaDadoJson.get("offlineUuid");
                String uuidInstitutionOff = (String) metaDadoJson.get("uuidInstituicao");
                isMatch = uuidOff.equals(offlineUuid) && uuidInstitutionOff.equals(uuidInstitution);
            } catch (ParseException jpex) {
                Logger.getLogger(OfflineStorage.class.getName()).log(Level.SEVERE, null, jpex);
            }
        }

        return isMatch;
    }

    /**
     * Reads a progress file back into MetaDadosEntries: the metadata plus the pending components
     * in stored order. Returns null when the file is null or missing; malformed JSON throws
     * ParseException.
     */
    public static synchronized MetaDadosEntries loadDownloadContent(File fEntriesDownload) throws IOException, ParseException {
        MetaDadosEntries metadataEntriesWrapper = null;
        if (fEntriesDownload != null && fEntriesDownload.exists()) {
            JSONParser parser = new JSONParser();
            FileReader
                freader =
                new FileReader(fEntriesDownload);
            JSONObject metaDadoDownload = (JSONObject) parser.parse(freader);
            JSONObject downloadContent = (JSONObject) metaDadoDownload.get("downloadContent");
            JSONObject metaDadoJson = (JSONObject) downloadContent.get("metaDado");
            String dataDownload = (String) metaDadoJson.get("dataDownload");
            int codigoInstituicao = (int) (long) ((Long) metaDadoJson.get("codigoInstituicao"));
            String uuidInstituicao = (String) metaDadoJson.get("uuidInstituicao");
            int countImages = (int) (long) ((Long) metaDadoJson.get("countImages"));
            String offlineUuid = (String) metaDadoJson.get("offlineUuid");
            String sigla = (String) metaDadoJson.get("sigla");
            String nameInst = (String) metaDadoJson.get("nameInst");
            String startedDate = (String) metaDadoJson.get("startedDate");
            String name = (String) metaDadoJson.get("name");
            int ano = (int) (long) ((Long) metaDadoJson.get("ano"));
            String finishedDate = (String) metaDadoJson.get("finishedDate");
            String type = (String) metaDadoJson.get("type");
            // The long cast unboxes the Long that json-simple produced for "size".
            long size = (long) metaDadoJson.get("size");
            List<Long> sizeImages = new ArrayList<>();
            JSONArray jSizes = (JSONArray) metaDadoJson.get("sizeImages");

            for (int j = 0, max = jSizes.size(); j < max; j++) {
                long sze = (Long) jSizes.get(j);
                sizeImages.add(sze);
            }

            MetaDados metaDado = new MetaDados(dataDownload, codigoInstituicao, ano, uuidInstituicao, offlineUuid, sigla, nameInst, startedDate, name, finishedDate, type, size, sizeImages,
                countImages);
            List<PendingComponent> pendingComponents = new ArrayList();
            JSONArray pendingComponentsArray = (JSONArray) downloadContent.get("pendingComponents");
            for (int i = 0, len = pendingComponentsArray.size(); i < len; i++) {

                JSONObject pendComp = (JSONObject) pendingComponentsArray.get(i);
                String componentType = (String) pendComp.get("type");
                String filePath = (String) pendComp.get("filePath");
                String uuidOwner = (String) pendComp.get("uuidOwner");
                String uuidDifference = (String) pendComp.get("uuidDifference");
                long componentSize = (long) pendComp.get("size");
                int progress = (int) (long) ((Long) pendComp.get("progress"));
                int index = (int) (long) ((Long) pendComp.get("index"));
                PendingComponent
                    pendingComponent =
                    new PendingComponent(componentType, filePath, uuidOwner, uuidDifference, componentSize, index, progress);
                pendingComponents.add(pendingComponent);

            }
            metadataEntriesWrapper = new MetaDadosEntries(metaDado, pendingComponents);
            freader.close();
        }
        return metadataEntriesWrapper;
    }

    /**
     * Sets progress on every pending component whose file name, the part of filePath after its
     * last '/', equals fName, then rewrites the file. Example: a/b/img1.jpg matches "img1.jpg",
     * and a path with no '/' is compared whole. With no match the file is still rewritten,
     * unchanged. A null or missing file does nothing.
     */
    public static synchronized void updateProgress(String fName, int newProgress, File fEntriesDownload) throws IOException, ParseException {
        if (fEntriesDownload != null && fEntriesDownload.exists()) {
            JSONParser parser = new JSONParser();
            JSONObject rootMetaDados = (JSONObject) parser.parse(new FileReader(fEntriesDownload));
            JSONObject entriesLevel = (JSONObject) rootMetaDados.get("downloadContent");
            JSONArray pendingComponents = (JSONArray) entriesLevel.get("pendingComponents");

            for (int i = 0, len = pendingComponents.size(); i < len; i++) {

                JSONObject pendComp = (JSONObject) pendingComponents.get(i);
                String filePath = (String) pendComp.get("filePath");
                String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);

                if (fName.equals(fileName)) {
                    pendComp.put("progress", newProgress);
                }

            }
            FileWriter fWrite = new FileWriter(fEntriesDownload);
            fWrite.write(rootMetaDados.toString());
            fWrite.flush();
            fWrite.close();

        }

    }

    /**
     * Drops the pending components whose file name matches, using the same last-'/' rule as
     * updateProgress, and deletes the progress file once the array is empty. Errors are logged,
     * not thrown.
     */
    public static synchronized void removePendingComponent(String fileName, File fEntriesDownload) {
        try {
            if (fEntriesDownload.exists()) {
                JSONParser parser = new JSONParser();
                JSONObject rootMetaDados = (JSONObject) parser.parse(new FileReader(fEntriesDownload));
                JSONObject entriesLevel = (JSONObject) rootMetaDados.get("downloadContent");
                JSONArray pendingComponents = (JSONArray) entriesLevel.get("pendingComponents");

                for (int i = 0; i < pendingComponents.size(); i++) {

                    JSONObject pendComp = (JSONObject) pendingComponents.get(i);
                    String filePath = (String) pendComp.get("filePath");
                    String fName = filePath.substring(filePath.lastIndexOf('/') + 1);

                    if (fileName.equals(fName)) {
                        pendingComponents.remove(i);
                        // Stepping i back after remove makes the next pass look at the element
                        // that shifted into slot i, so adjacent duplicates are both removed.
                        i--;
                    }

                    // This check runs inside the loop, so the file is rewritten, or deleted, once
                    // per element visited. When the last entry goes, the file is deleted and the
                    // loop ends because size is 0. If the array is empty from the start, the body
                    // never runs and the file stays.
                    if (pendingComponents.size() == 0) {

                        fEntriesDownload.delete();
                    } else {

                        FileWriter fWrite = new FileWriter(fEntriesDownload);
                        fWrite.write(rootMetaDados.toString());
                        fWrite.flush();
                        fWrite.close();

                    }
                }

            }
        } catch (Exception ex) {
            Logger.getLogger(OfflineStorage.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns null when the file is missing or its JSON cannot be parsed, and an empty list when
     * "pendingComponents" is empty, so callers must tell these cases apart.
     */
    public static synchronized List loadPendingComponents(File fEntriesDownload) throws IOException {
        List pendingComponentsList = null;
        if (fEntriesDownload.exists()) {
            try {
                JSONParser parser = new JSONParser();
                JSONObject rootMetaDados = (JSONObject) parser.parse(new FileReader(fEntriesDownload));
                JSONObject entriesLevel = (JSONObject) rootMetaDados.get("downloadContent");
                JSONArray pendingComponents = (JSONArray) entriesLevel.get("pendingComponents");
                pendingComponentsList = new ArrayList();
                for (int i = 0; i < pendingComponents.size(); i++) {

                    JSONObject pendComp = (JSONObject) pendingComponents.get(i);

                    String componentType = (String) pendComp.get("type");
                    String filePath = (String) pendComp.get("filePath");
                    String uuidOwner = (String) pendComp.get("uuidOwner");
                    String uuidDifference = (String) pendComp.get("uuidDifference");
                    long componentSize = (long) pendComp.get("size");

                    int index = (int) (long) ((Long) pendComp.get("index"));
                    int progress = (int) (long) ((Long) pendComp.get("progress"));

                    PendingComponent
                        pendingComponent =
                        new PendingComponent(componentType, filePath, uuidOwner, uuidDifference, componentSize, index, progress);
                    pendingComponentsList.add(pendingComponent);

                }

            } catch (ParseException jpex) {
                Logger.getLogger(OfflineStorage.class.getName()).log(Level.SEVERE, null, jpex);
                pendingComponentsList = null;
            }

        }

        return pendingComponentsList;
    }

    /**
     * Appends the given components to the file's existing "pendingComponents" array and rewrites
     * the file. Entries already there are kept, and one equal to a stored entry is added again. A
     * missing file means nothing is written; errors are logged.
     */
    public static synchronized void savePendingComponents(List pendingComponentsList, File fEntriesDownload) {

        try {
            if (fEntriesDownload.exists()) {
                JSONParser parser = new JSONParser();
                JSONObject rootMetaDados = (JSONObject) parser.parse(new FileReader(fEntriesDownload));
                JSONObject entriesLevel = (JSONObject) rootMetaDados.get("downloadContent");
                JSONArray pendingComponents = (JSONArray) entriesLevel.get("pendingComponents");
                for (int i = 0; i < pendingComponentsList.size(); i++) {

                    String componentType = ((PendingComponent) pendingComponentsList.get(i)).type;
                    String filePath = ((PendingComponent) pendingComponentsList.get(i)).filePath;
                    String uuidOwner = ((PendingComponent) pendingComponentsList.get(i)).uuidOwner;
                    String uuidDifference = ((PendingComponent) pendingComponentsList.get(i)).uuidDifference;
                    long componentSize = ((PendingComponent) pendingComponentsList.get(i)).size;
                    int progress = ((PendingComponent) pendingComponentsList.get(i)).progress;
                    int index = ((PendingComponent) pendingComponentsList.get(i)).index;
                    JSONObject pendingComponent = new JSONObject();
                    pendingComponent.put("type", componentType);
                    pendingComponent.put("filePath", filePath);
                    pendingComponent.put("uuidOwner", uuidOwner);
                    pendingComponent.put("uuidDifference", uuidDifference);
                    pendingComponent.put("size", componentSize);
                    pendingComponent.put("index", index);
                    pendingComponent.put("progress", progress);
                    // Only components of type typeImages are appended; those of any other type are
                    // built and then discarded.
                    if (componentType.equals(AppConstants.typeImages)) {
                        pendingComponents.add(pendingComponent);
                    }

                }
                FileWriter fWrite = new FileWriter(fEntriesDownload);
                fWrite.write(rootMetaDados.toString());
                fWrite.flush();
                fWrite.close();

            }

        } catch (Exception ex) {
            Logger.getLogger(OfflineStorage.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * True only when the file exists, parses, and its root has no "downloadContent" key. A null or
     * missing file gives false, so false does not prove the content exists.
     */
    public static synchronized boolean hasNoDownloadContent(File fTextFile) throws IOException, ParseException {
        boolean hasNoDownloadContent = false;
        if (fTextFile != null && fTextFile.exists()) {
            JSONParser parser = new JSONParser();
            FileReader
                freader =
                new FileReader(fTextFile);
            JSONObject downloadJson = (JSONObject) parser.parse(freader);
            hasNoDownloadContent = (JSONObject) downloadJson.get("downloadContent") == null;
            freader.close();
        }
        return hasNoDownloadContent;
    }

}
