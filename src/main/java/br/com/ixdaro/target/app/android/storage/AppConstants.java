/*
 * Holds public static values read across the app: log tags, download type names, user-facing
 * messages, storage paths, server endpoints and visitor credentials. None of the fields is final,
 * so any code can reassign them. pathAppRoot and userAgent are computed once at class
 * initialisation from device state at that moment, and later changes to appFolderName or the
 * locale do not reach them. Storage and server paths begin with a separator so they can be
 * appended directly to a root or host.
 */
package br.com.ixdaro.target.app.android.storage;

import android.os.Build;
import android.os.Environment;

import java.util.Locale;

/**
 * Constantes da aplicação.
 */
public final class AppConstants {

    /*
     * Constantes para Logs.
     */
    public static String tagAndroidUtil = "AndroidUtil";

    public static String tagAnoChangedTask = "AnoChangedTask";

    public static String tagBrowserActivity = "BrowserActivity";

    public static String tagDeleteOfflineTask = "DeleteOfflineTask";

    public static String tagDetailsFragment = "DetailsFragment";

    public static String tagDownloadService = "DownloadService";

    public static String tagFileDownloaderListener = "FileDownloaderListener";

    public static String tagFilesFragment = "FilesFragment";

    public static String tagLoginActivity = "LoginActivity";

    public static String tagGalleryActivity = "GalleryActivity";

    public static String tagGetYearListTask = "GetYearListTask";

    public static String tagHttpUtil = "HttpUtil";

    public static String tagIoUtil = "IOUtil";

    public static String tagLoadMetaDadosImagesTask = "LoadMetaDadosImagesTask";

    public static String tagLoginTask = "LoginTask";

    public static String tagLogoutTask = "LogoutTask";

    public static String tagMainViewActivity = "MainViewActivity";

    public static String tagUnzipService = "UnzipService";

    /*
     * Constantes de tipos de arquivos.
     */
    public static String typeFull = "full";

    public static String typeHtml = "html";

    public static String typeImages = "images";

    public static String typePresentation = "pres";

    /**
     * A standard charset name accepted by Java's encoding APIs.
     */
    public static String charsetUtf8 = "UTF-8";

    /*
     * Constantes da View.
     */
    public static String statusCompleted = "Concluído";

    public static String titleError = "Erro";

    public static String messageCheckConnection = "Verifique sua conexão com a internet";

    public static String messageCheckFields = "Verifique os campos digitados";

    public static String titleWarning = "Aviso";

    /*
     * Constantes de armazenamento.
     */
    public static String appFolderName = "/TargetApp";

    /**
     * Built once when the class loads; for example an external storage directory of
     * "/storage/emulated/0" gives "/storage/emulated/0/TargetApp", and a storage change after
     * loading is not reflected.
     */
    public static String pathAppRoot = Environment.getExternalStorageDirectory() + appFolderName;

    public static String pathUsersJson = "/users.json";

    public static String pathFilesJson = "/files.json";

    /**
     * Joined after an institution uuid under pathAppRoot to locate that institution's temporary
     * download list, as MigrationTask does.
     */
    public static String pathTempDownloadJson = "/tempDownload.json";

    /*
     * Constantes da rede.
     */
    public static String headerUserAgent = "User-Agent";

    /**
     * Evaluated once; Android release "9" with an English default locale gives "Target-Android 1.1
     * (TargetApp Android; Android 9; English)", since getDisplayLanguage names the language in the
     * default locale.
     */
    public static String userAgent
            = "Target-Android 1.1 (TargetApp Android; "
            + "Android " + Build.VERSION.RELEASE + "; "
            + Locale.getDefault().getDisplayLanguage() + ")";

    public static int serverPort = 8090;

    public static String pathYearsAll = "/rest/pop/o/ano/all";

    public static String serverHost = "app-server.example";

    public static String pathLogin = "/login";

    public static String pathProcess = "/process";

    public static String pathLogout = "/logout";

    public static String pathLoginPlano = "/c/planooperativo/login";

    public static String pathLogoutPlano = "/c/planooperativo/logout";

    /**
     * Endpoint paths ending with a separator let an identifier be appended directly after them.
     */
    public static String pathOfflineLast = "/rest/pop/offline/get/last/";

    public static String pathOfflineMetaImages = "/rest/pop/offline/get/meta-images/";

    public static String pathOfflineHtml = "/rest/pop/offline/get/html/";

    public static String pathOfflineHtmlHead = "/rest/pop/offline/head/html/";

    public static String pathOfflineImages = "/rest/pop/offline/get/images/";

    public static String pathOfflineImagesHead = "/rest/pop/offline/head/images/";

    public static String pathOfflinePresentation = "/rest/pop/offline/all/presentation/";

    public static String pathOfflineAll = "/rest/pop/offline/all/";

    public static String pathInstitutionGet = "/rest/pop/o/instituicao/get/";

    /**
     * Starts with "?" so it can be appended to the end of an endpoint path as its query string.
     */
    public static String queryFormatXml = "?fmt=xml";

    public static String urlWebsite = "http://www.product-site.example/";

    /*
     * Constantes para visitantes.
     */
    public static String visitorEmail = "guest@vendor.example";

    public static String visitorKey = "5cAcNlaOrQLDwEnItYAzaaTej+Q7G6yKiRmK42QPSrMUIIRT2q6x8w==";

    /*
     * Outras constantes.
     */
    public static Locale localePtBr = new Locale("pt", "BR");

}
