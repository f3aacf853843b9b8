/*
 * Lets the user enter a service address, saves it in shared preferences, and opens it in a WebView
 * with the device's local IP and a minute timestamp added as query parameters. While the page is
 * shown, a handler loop started in onCreate calls the server's ping.php every 10 seconds and
 * expects the same timestamp echoed back. A failed check or a failed main-page load shows a toast
 * and returns to the address screen. The ping flag iniciaping is shared by the loop, the WebView
 * callbacks and the lifecycle methods: onPause clears it and onRestart restores it. After more
 * than 45 minutes away, the address screen is shown again.
 */
package es.selsabex.serviciosconectados;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

/**
 * Clase que gestiona el acceso a la web del servicio y, si no esta accesible, vuelve a la
 * pantalla inicial.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Preferences file and key under which the entered service address persists between launches.
     */
    private static final String PREFS_NAME = "MyPrefs";
    private static final String KEY_URL = "urlKey";
    private WebView webView;
    private boolean visiblewebview = false;
    /**
     * Base service address; reloaded from preferences by loadFirstScreen and overwritten by
     * validarurl.
     */
    private String storedUrl;

    /* online - comprovación de ping*/
    private boolean iniciaping = false;
    /**
     * Value of iniciaping saved by onPause so onRestart can resume the checks as they were.
     */
    private boolean tmp_iniciaping = false;
    /**
     * Base address the ping check uses; stays empty until loadSecondScreen builds a page URL, and
     * VerificaPing fails while it is empty.
     */
    private String url_ping = "";
    /**
     * Set when the main page fails to load, so onPageFinished does not start the checks for that
     * load.
     */
    private boolean errorcargaweb = false;
    /**
     * elapsedRealtime reading taken in onPause, used by onRestart to measure the time away.
     */
    private long inicioparada;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Allowing everything lets VerificaPing, which runs on the main thread from the handler
        // loop, open HTTP connections without the platform rejecting network access there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        storedUrl = preferences.getString(KEY_URL, null);
        // The loop starts with iniciaping false, so no request is made until a page finishes
        // loading.
        loadFirstScreen();
        EjecutarPing();
    }

    @Override
    public void onPause() {
        super.onPause();  // Always call the superclass method first
        // Saves the flag before PararPing clears it; the handler keeps running but does nothing
        // while the flag is false.
        tmp_iniciaping = iniciaping;
        inicioparada =  SystemClock.elapsedRealtime();
        PararPing();

    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Minutos reales fuera de la aplicación, contando también el tiempo en reposo.
        long tiempo = (SystemClock.elapsedRealtime() - inicioparada) / 60000;
        // Restores the saved flag; onRestart follows only a stop, not a pause alone.
        iniciaping = tmp_iniciaping;
        // Si han pasado más de 45 minutos volvemos a la primera pantalla.
         if( tiempo > 45){
             loadFirstScreen();
         }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the check loop, so a finished or recreated activity is not kept alive by it.
        handler.removeCallbacksAndMessages(null);
    }

    public void onBackPressed(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(false) means the back key or a touch outside does not dismiss the dialog;
        // only Si, which finishes the activity, or No closes it.
        builder.setMessage("¿Desea salir de la Aplicación?")
                .setCancelable(false)
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.this.finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Method to handle the click event of the validate button
    public void validarurl(View view) {

        // Obtener la URL del deposito.
        EditText urlEditText = findViewById(R.id.urlEditText);
        // An empty field is saved as an empty string, which passes loadSecondScreen's null check.
        storedUrl = urlEditText.getText().toString();

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_URL, storedUrl);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // loadFirstScreen can read the new value right away.
        editor.apply();
        loadSecondScreen();
    }

    private void loadFirstScreen() {
        // load the UI for the first screen and show the stored URL
        visiblewebview =  false;
        // Replacing the content view discards the WebView, if one was shown.
        setContentView(R.layout.activity_main);
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A null result means no address was ever saved; the field then keeps its layout default.
        storedUrl = preferences.getString(KEY_URL, null);

        if (storedUrl != null) { // Check if the stored URL is not null
            EditText urlEditText = findViewById(R.id.urlEditText);
            urlEditText.setText(storedUrl);
        }
    }

    // Función para determinar el momento en el tiempo.
    public static long dimetiempo() {
        // Returns the current minute as a twelve-digit number in the pattern yyyyMMddHHmm at
        // GMT+1, so the value changes once a minute and fits in a long; it serves as the page's
        // time parameter and as the ping payload.
        String fecha;
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");// Set your date format
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+1")); // Set your time zone
        Log.i("asdf",sdf.format(date));
        fecha = sdf.format(date);
        return Long.parseLong(fecha);
    }

    /**
     * Returns all site-local addresses of the device joined with no separator, or an empty string
     * when there is no active Wi-Fi or mobile network or enumeration fails; two addresses come out
     * as one run of digits and dots.
     */
    private String getIpAddress() {
        String ip = "";
        try {
            boolean isConnectedToNetwork = false;
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                isConnectedToNetwork = activeNetworkInfo.getType() == connectivityManager.TYPE_WIFI || activeNetworkInfo.getType() == connectivityManager.TYPE_MOBILE;
            }
            if (isConnectedToNetwork) {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                while (en.hasMoreElements()) {
                    NetworkInterface intf = en.nextElement();
                    Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                    while (enumIpAddr.hasMoreElements()) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        // Only private-range addresses are kept, which skips loopback and public
                        // addresses.
                        if (inetAddress.isSiteLocalAddress()) {
                            ip += inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return ip;
    }

    private boolean isUrlValid(String url, String ip) {

        return true;
    }

    private void loadSecondScreen() {
        //obtener ip del movil
        String ip = getIpAddress();
        // An empty ip means getIpAddress found no usable network, so the page is not attempted.
        if (!ip.isEmpty()) {
            if (storedUrl != null) {
                //Url del deposito verificamos que la url tiene el protocolo adecuado.
                boolean validurl = isUrlValid(storedUrl,ip);
                 if (!validurl) {
                     // La direccion web es incorrecta volvemos a pedirla
                    Toast.makeText(MainActivity.this, "Dirección web incorrecta..", Toast.LENGTH_LONG).show();
                    loadFirstScreen();
                } else {
                     // La direccion parece correcta intentaremos cargarla
                     String urlB = storedUrl + "/?apkversion=1&mylocalip=" + ip + "&time=" + dimetiempo();
                     url_ping = storedUrl;
                     // Cleared before each load so a previous failure does not block the checks
                     // for this page.
                     errorcargaweb = false;
                     setContentView(R.layout.activity_webview);
                     visiblewebview = true;

                     webView = findViewById(R.id.webView);
                     webView.getSettings().setBlockNetworkLoads(false);
                     webView.getSettings().setJavaScriptEnabled(true);
                     // API 18 and above serve cached copies when present, falling back to the
                     // network; older versions always fetch.
                     if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                         // Below API 18
                         webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                     } else {
                         // API 18 and above
                         webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                     }
                     // Returning true consumes long presses, so the WebView shows no selection or
                     // context menu.
                     webView.setOnLongClickListener(new View.OnLongClickListener() {
                         @Override
                         public boolean onLongClick(View v) {
                             return true;
                         }
                     });
                     webView.setLongClickable(false);
                     webView.setWebViewClient(new WebViewClient(){
                         // Older callback with no request details, so any error it reports sends
                         // the user back to the address screen.
                         @Override
                         public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                             Toast.makeText(MainActivity.this, "Imposible contactar con TPV en IP " + storedUrl, Toast.LENGTH_LONG).show();
                             webView.loadUrl(null);
                             loadFirstScreen();
                             // Marks the load as failed so onPageFinished does not start the
                             // checks.
                             errorcargaweb = true;
                             PararPing();
                         }
                         @Override
                         public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                             // A failed image or icon leaves the page up; only the page itself counts.
                             if (!request.isForMainFrame()) {
                                 return;
                             }
                             Toast.makeText(MainActivity.this, "Imposible contactar con TPV en IP " + storedUrl, Toast.LENGTH_LONG).show();
                             webView.loadUrl(null);
                             loadFirstScreen();
                             errorcargaweb = true;
                             PararPing();
                         }

                         @Override
                         public void onPageFinished(WebView view, String url) {
                             super.onPageFinished(view, url);
                             // Checks begin only after a page that loaded without a reported
                             // main-frame error.
                             if (!errorcargaweb){
                             IniciaPing();}
                         }
                     });

                     Log.i("url", urlB);
                     webView.loadUrl(urlB);
                }
            } else {
                Toast.makeText(MainActivity.this, "El servicio no esta disponible", Toast.LENGTH_LONG).show();
                loadFirstScreen();
            }
        } else {
            Toast.makeText(MainActivity.this, "Conecta tu móvil a datos o wifi para acceder al servicio.", Toast.LENGTH_LONG).show();
            loadFirstScreen();
        }
    }

    /*  Gestión handler de comprovación de conexión a la web, ejecuta ping cada 10 segundos */
    public void EjecutarPing() {
        // The handler is bound to the calling thread's looper, the main thread here, so run
        // executes there.
        handler = new Handler();
        // post runs the first pass at once; each pass reschedules itself 10 s later whether or not
        // checks are on, until onDestroy removes it.
        handler.post(new Runnable() {
        @Override
        public void run() {
        //Llamada al ping online..
            if (iniciaping) {
                boolean resultado = VerificaPing();
                // On failure: toast, stop the checks, clear the WebView and return to the address
                // screen.
                if (resultado == false) {
                Toast.makeText(MainActivity.this, "El Servidor no esta disponible, revisa tu conexión.", Toast.LENGTH_LONG).show();
                PararPing();
                webView.loadUrl(null);
                loadFirstScreen();
                }
            }
        handler.postDelayed(this, 10000); // Ejecutar cada 10 s
        }
        });
    }

    public void PararPing(){
        iniciaping = false;
    }

    public void IniciaPing(){
        iniciaping = true;
    }

    /**
     * Sends url_ping/ping.php?data=<minute stamp> and returns true only for HTTP 200 with a body
     * equal to that stamp, or on a timeout; any other exception or status returns false.
     */
    public boolean VerificaPing() {
        HttpURLConnection urlc = null;
        boolean conectado = false;
        Long timedata;
        // The stamp is taken once before the request, so a reply crossing a minute boundary is
        // still compared with the value actually sent.
        timedata = dimetiempo();
        try {
            if (url_ping.isEmpty()){
                return  false;
            }
            urlc = (HttpURLConnection)(new URL(url_ping+"/ping.php?data="+timedata).openConnection());
            // With both limits, a slow server can hold the call for about 5 s to connect plus 5 s
            // to read.
            urlc.setConnectTimeout(5000);
            urlc.setReadTimeout(5000);
            if (urlc.getResponseCode() == 200) {
                // El servidor debe devolver el mismo valor de tiempo enviado en "data".
                InputStream in = urlc.getInputStream();
                String responseData = readStream(in);
                conectado = responseData.equals(timedata.toString());
                //Salida en consola.
                Log.v("CatalogClient", responseData);
            }
        } catch(SocketTimeoutException e){
            // A connect or read timeout of 5 s shows a warning but keeps the session open.
            Toast.makeText(this, "La conexión de red no es estable.", Toast.LENGTH_SHORT).show();
            // Un tiempo de espera agotado no se considera una desconexión.
            conectado = true;
        }catch (Exception e) {
             // Other failures, such as a refused connection or a malformed address, leave
             // conectado false.
             System.out.print(e.toString());
        } finally {
            // Runs on every path, including the early return for an empty url_ping, where urlc is
            // still null.
            if (urlc != null)  {
                urlc.disconnect();
            }
        }
        return conectado;
    }

    /**
     * Joins the body's lines with no separator, so a reply ending in a newline still equals the
     * stamp it carries.
     */
    private String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(is), 1000);
        for (String line = br.readLine(); line != null; line = br.readLine()) {
            sb.append(line);
        }
        is.close();
        return sb.toString();
    }


}
