package com.zalrovio.acarc.admin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
  private SharedPreferences preferencias;
  private WebView navegador;
  private ProgressBar progreso;
  private TextView estado;
  private String servidor;
  /**
   * Callback from the page's pending file chooser; it is cleared once answered so the same
   * callback is never answered twice.
   */
  private ValueCallback<Uri[]> selectorArchivos;
  /**
   * Page camera request waiting for the Android runtime permission dialog; it is null when nothing
   * is pending.
   */
  private PermissionRequest solicitudCamaraWeb;

  /**
   * Registered as a field initializer because activity-result launchers must be registered before
   * the activity starts; the answer grants only video capture or denies the whole request.
   */
  private final ActivityResultLauncher<String> solicitarPermisoCamara =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(), permitido -> {
        if (solicitudCamaraWeb == null) return;
        if (permitido)
          solicitudCamaraWeb.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
        else solicitudCamaraWeb.deny();
        // Cleared so a later permission result cannot reuse a request that has already been
        // answered.
        solicitudCamaraWeb = null;
      });

  /**
   * Multiple selections arrive in ClipData and a single one in getData; a cancelled or empty
   * result leaves archivos null, which tells the page that nothing was chosen.
   */
  private final ActivityResultLauncher<Intent> elegirArchivo =
      registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), resultado -> {
        if (selectorArchivos == null)
          return;
        Uri[] archivos = null;
        if (resultado.getResultCode() == Activity.RESULT_OK && resultado.getData() != null) {
          Intent datos = resultado.getData();
          if (datos.getClipData() != null) {
            archivos = new Uri[datos.getClipData().getItemCount()];
            for (int i = 0; i < archivos.length; i++)
              archivos[i] = datos.getClipData().getItemAt(i).getUri();
          } else if (datos.getData() != null)
            archivos = new Uri[] { datos.getData() };
        }
        selectorArchivos.onReceiveValue(archivos);
        selectorArchivos = null;
      });

  @Override
  protected void onCreate(Bundle estadoGuardado) {
    super.onCreate(estadoGuardado);
    // One private preferences file holds the saved address under "servidor", and
    // guardarServidorPredeterminado also writes the "servidor_confirmado" flag there.
    preferencias = getSharedPreferences("acarc_unificada", MODE_PRIVATE);
    construirPantalla();
    String desdeEnlace = servidorDesdeIntent(getIntent());
    if (desdeEnlace.isEmpty())
      desdeEnlace = servidorDesdePortapapeles();
    servidor = preferencias.getString("servidor", "");
    if (!servidor.isEmpty())
      guardarServidorPredeterminado(servidor);

    if (!desdeEnlace.isEmpty() && !desdeEnlace.equalsIgnoreCase(servidor)) {
      if (!servidor.isEmpty())
        abrirSistema();
      confirmarServidor(desdeEnlace);
    } else if (servidor.isEmpty())
      configurarServidor(true);
    else
      abrirSistema();

    // Back walks the WebView history first and asks before closing only when no page is left to go
    // back to.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        if (navegador.canGoBack()) {
          navegador.goBack();
        } else {
          new AlertDialog.Builder(MainActivity.this)
              .setMessage("¿Cerrar ACARC?")
              .setNegativeButton("Cancelar", null)
              .setPositiveButton("Cerrar", (interfaz, indice) -> finish())
              .show();
        }
      }
    });
  }

  private void construirPantalla() {
    LinearLayout raiz = new LinearLayout(this);
    raiz.setOrientation(LinearLayout.VERTICAL);
    raiz.setBackgroundColor(Color.WHITE);

    LinearLayout barra = new LinearLayout(this);
    barra.setGravity(Gravity.CENTER_VERTICAL);
    barra.setPadding(dp(8), dp(32), dp(8), dp(5));
    barra.setBackgroundColor(Color.rgb(7, 91, 43));
    TextView titulo = new TextView(this);
    titulo.setText("ACARC");
    titulo.setTextColor(Color.WHITE);
    titulo.setTextSize(18);
    titulo.setTypeface(null, Typeface.BOLD);
    // A width of 0 with weight 1 lets the title take all leftover width, so the three buttons sit
    // at the right edge.
    barra.addView(titulo, new LinearLayout.LayoutParams(0, dp(48), 1));
    Button inicio = boton("Inicio");
    Button recargar = boton("↻");
    Button configurar = boton("Servidor");
    barra.addView(inicio);
    barra.addView(recargar);
    barra.addView(configurar);
    raiz.addView(barra);

    // The horizontal style is needed for setProgress values from 0 to 100 to show as a filling
    // bar.
    progreso = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progreso.setMax(100);
    raiz.addView(progreso, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

    estado = new TextView(this);
    estado.setPadding(dp(10), dp(4), dp(10), dp(4));
    estado.setTextColor(Color.DKGRAY);
    estado.setTextSize(12);
    raiz.addView(estado);

    navegador = new WebView(this);
    // A height of 0 with weight 1 gives the WebView all the vertical space left below the bar and
    // the status line.
    raiz.addView(navegador, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(raiz);

    configurarWebView();
    // servidor is read at click time, so Inicio follows any later change of server.
    inicio.setOnClickListener(clic -> navegador.loadUrl(servidor + "/app"));
    recargar.setOnClickListener(clic -> navegador.reload());
    configurar.setOnClickListener(clic -> configurarServidor(false));
  }

  private Button boton(String texto) {
    Button b = new Button(this);
    b.setText(texto);
    b.setTextColor(Color.WHITE);
    b.setTextSize(12);
    b.setAllCaps(false);
    b.setBackgroundColor(Color.TRANSPARENT);
    b.setMinWidth(0);
    b.setMinimumWidth(0);
    return b;
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void configurarWebView() {
    WebSettings ajustes = navegador.getSettings();
    ajustes.setJavaScriptEnabled(true);
    ajustes.setDomStorageEnabled(true);
    ajustes.setDatabaseEnabled(true);
    ajustes.setAllowFileAccess(false);
    ajustes.setAllowContentAccess(true);
    ajustes.setBuiltInZoomControls(true);
    ajustes.setDisplayZoomControls(false);
    ajustes.setLoadWithOverviewMode(true);
    ajustes.setUseWideViewPort(false);
    ajustes.setSupportMultipleWindows(false);
    CookieManager.getInstance().setAcceptCookie(true);
    // First-party cookies are kept, and onPageFinished flushes them to storage so a login survives
    // restarts; third-party cookies are refused.
    CookieManager.getInstance().setAcceptThirdPartyCookies(navegador, false);

    navegador.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView vista, WebResourceRequest solicitud) {
        Uri destino = solicitud.getUrl();
        Uri base = Uri.parse(servidor);
        boolean internoHttp = ("http".equals(destino.getScheme()) || "https".equals(destino.getScheme()))
            && base.getHost() != null && base.getHost().equalsIgnoreCase(destino.getHost());
        if (internoHttp) return false;
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, destino));
        } catch (ActivityNotFoundException e) {
          Toast.makeText(MainActivity.this, "No se pudo abrir el enlace", Toast.LENGTH_SHORT).show();
        }
        // Returning true stops the WebView from loading the link itself, whether or not another
        // app opened it.
        return true;
      }

      @Override
      public void onPageFinished(WebView vista, String url) {
        estado.setText("Conectado: " + Uri.parse(url).getHost());
        CookieManager.getInstance().flush();
      }

      @Override
      public void onReceivedError(WebView vista, int codigo, String descripcion, String url) {
        // This older overload carries no frame information, so every error it reports replaces the
        // page with the maintenance screen aimed at the URL that failed.
        estado.setVisibility(View.GONE);
        vista.loadDataWithBaseURL(null, paginaMantenimiento(url), "text/html", "UTF-8", null);
      }

      @Override
      public void onReceivedError(WebView vista, WebResourceRequest solicitud,
          WebResourceError error) {
        // Failures of images, scripts and other subresources are ignored; a main-frame failure
        // shows the maintenance page, which retries servidor + "/app" rather than the URL that
        // failed.
        if (!solicitud.isForMainFrame()) return;
        estado.setVisibility(View.GONE);
        vista.loadDataWithBaseURL(null, paginaMantenimiento(servidor + "/app"), "text/html", "UTF-8", null);
      }
    });

    navegador.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView vista, int avance) {
        progreso.setProgress(avance);
        progreso.setVisibility(avance == 100 ? View.GONE : View.VISIBLE);
      }

      @Override
      public void onPermissionRequest(PermissionRequest solicitud) {
        // The decision is posted to the UI thread, where the permission launcher and the
        // pending-request field are used.
        runOnUiThread(() -> {
          Uri origen = solicitud.getOrigin();
          Uri base = Uri.parse(servidor);
          // The request must come from the same host as servidor and must include video capture;
          // any other case is denied in full. A request for audio plus video from the server is
          // answered with video only.
          boolean servidorValido = origen != null && base.getHost() != null
              && base.getHost().equalsIgnoreCase(origen.getHost());
          boolean solicitaVideo = false;
          for (String recurso : solicitud.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(recurso)) solicitaVideo = true;
          }
          if (!servidorValido || !solicitaVideo) {
            solicitud.deny();
            return;
          }
          if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            solicitud.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
          } else {
            // Parked until the permission result; onPermissionRequestCanceled drops it if the page
            // withdraws the request first.
            solicitudCamaraWeb = solicitud;
            solicitarPermisoCamara.launch(Manifest.permission.CAMERA);
          }
        });
      }

      @Override
      public void onPermissionRequestCanceled(PermissionRequest solicitud) {
        // The identity check keeps a different request's cancellation from discarding the one that
        // is pending.
        if (solicitud == solicitudCamaraWeb) solicitudCamaraWeb = null;
      }

      @Override
      public boolean onShowFileChooser(WebView vista, ValueCallback<Uri[]> callback,
          FileChooserParams parametros) {
        // An earlier unanswered callback is given null before being replaced, so the page that
        // opened it is not left waiting.
        if (selectorArchivos != null) selectorArchivos.onReceiveValue(null);
        selectorArchivos = callback;
        Intent intento = parametros.createIntent();
        intento.addCategory(Intent.CATEGORY_OPENABLE);
        intento.setType("*/*");
        elegirArchivo.launch(intento);
        return true;
      }
    });

    navegador.setDownloadListener(descargas());
  }

  /**
   * Hands downloads to the system DownloadManager, forwarding the WebView's user agent and the
   * cookies for that URL so session-protected files still download. Files are named "club-" plus
   * the current milliseconds, with no extension, in the public Downloads folder. Any exception
   * while building or enqueuing, such as a malformed URL, shows a toast instead.
   */
  private DownloadListener descargas() {
    return (url, agente, disposicion, tipo, longitud) -> {
      try {
        DownloadManager.Request solicitud = new DownloadManager.Request(Uri.parse(url));
        solicitud.setMimeType(tipo);
        solicitud.addRequestHeader("User-Agent", agente);
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) solicitud.addRequestHeader("Cookie", cookies);
        solicitud.setTitle("Descarga del sistema del club");
        solicitud.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        solicitud.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS, "club-" + System.currentTimeMillis());
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(solicitud);
        Toast.makeText(this, "Descarga iniciada", Toast.LENGTH_SHORT).show();
      } catch (Exception e) {
        Toast.makeText(this, "No se pudo iniciar la descarga", Toast.LENGTH_LONG).show();
      }
    };
  }

  /**
   * With obligatorio true, the dialog cannot be dismissed with back or by touching outside it, and
   * its negative button closes the activity.
   */
  private void configurarServidor(boolean obligatorio) {
    EditText campo = new EditText(this);
    campo.setHint("Ej.: https://club.midominio.com o 192.168.1.20:8080");
    campo.setSingleLine(true);
    campo.setText(preferencias.getString("servidor", ""));
    campo.setSelectAllOnFocus(true);
    campo.setPadding(dp(16), dp(12), dp(16), dp(12));

    // Since BuildConfig.DEFAULT_SERVER is "", the first message, asking for an IP or domain, is
    // the one shown.
    String mensaje = BuildConfig.DEFAULT_SERVER.isEmpty()
        ? "Ingresá la IP o el dominio configurado por la institución."
        : "Esta es la dirección del servidor desde donde se distribuyó la app. Confirmala para continuar o corregila si cambió.";
    AlertDialog dialogo = new AlertDialog.Builder(this)
        .setTitle("Servidor del sistema")
        .setMessage(mensaje)
        .setView(campo)
        .setNegativeButton(obligatorio ? "Cerrar" : "Cancelar", (interfaz, indice) -> {
          if (obligatorio) finish();
        })
        .setPositiveButton("Guardar", null)
        .create();
    // The positive button's listener is replaced after showing because AlertDialog would otherwise
    // dismiss on any click; this way an invalid address keeps the dialog open with an error on the
    // field.
    dialogo.setOnShowListener(mostrado ->
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clic -> {
          String normalizado = normalizar(campo.getText().toString());
          if (normalizado == null) {
            campo.setError("Ingresá una dirección válida");
            return;
          }
          servidor = normalizado;
          guardarServidorPredeterminado(servidor);
          dialogo.dismiss();
          abrirSistema();
        }));
    dialogo.setCancelable(!obligatorio);
    dialogo.show();
  }

  private String normalizar(String valor) {
    String s = valor.trim();
    if (s.isEmpty()) return null;
    if (!s.contains("://")) s = "http://" + s;
    while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
    Uri uri = Uri.parse(s);
    if (uri.getHost() == null) return null;
    if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
      return null;
    }
    return s;
  }

  /**
   * Lee únicamente una instrucción explícita del esquema propio, evitando aceptar cualquier URL
   * externa que pueda recibir esta aplicación.
   */
  private String servidorDesdeIntent(Intent intent) {
    Uri datos = intent == null ? null : intent.getData();
    if (datos == null || !"acarc".equalsIgnoreCase(datos.getScheme())
        || !"config".equalsIgnoreCase(datos.getHost())) {
      return "";
    }
    String candidato = normalizar(datos.getQueryParameter("server") == null
        ? "" : datos.getQueryParameter("server"));
    return candidato == null ? "" : candidato;
  }

  /**
   * Importa una dirección copiada con el prefijo "ACARC-SERVER:" y vacía el portapapeles cuando
   * la dirección es válida.
   */
  private String servidorDesdePortapapeles() {
    ClipboardManager portapapeles = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    if (portapapeles == null || !portapapeles.hasPrimaryClip()) return "";
    ClipData datos = portapapeles.getPrimaryClip();
    if (datos == null || datos.getItemCount() == 0) return "";
    CharSequence texto = datos.getItemAt(0).coerceToText(this);
    String valor = texto == null ? "" : texto.toString();
    String prefijo = "ACARC-SERVER:";
    if (!valor.startsWith(prefijo)) return "";
    String candidato = normalizar(valor.substring(prefijo.length()));
    if (candidato == null) return "";
    portapapeles.setPrimaryClip(ClipData.newPlainText("", ""));
    return candidato;
  }

  private void guardarServidorPredeterminado(String direccion) {
    // commit writes synchronously and reports success, so a failed write can be shown to the user
    // right away.
    boolean guardado = preferencias.edit()
        .putString("servidor", direccion)
        .putBoolean("servidor_confirmado", true)
        .commit();
    if (!guardado) {
      Toast.makeText(this, "No se pudo guardar el servidor", Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this newest link instead of the one that
    // launched the activity.
    setIntent(intent);
    String configurado = servidorDesdeIntent(intent);
    // Links with no valid address, or with the address already in use, are ignored.
    if (configurado.isEmpty() || configurado.equalsIgnoreCase(servidor)) return;
    confirmarServidor(configurado);
  }

  private void confirmarServidor(String candidato) {
    // Captured before the dialog opens; if the user cancels while no server is saved, the
    // mandatory setup dialog follows, so the user must enter an address or close the app.
    boolean sinServidor = servidor == null || servidor.isEmpty();
    new AlertDialog.Builder(this)
        .setTitle("Servidor del sistema")
        .setMessage("¿Usar " + candidato + " como servidor predeterminado?")
        .setNegativeButton("Cancelar", (interfaz, indice) -> {
          if (sinServidor) configurarServidor(true);
        })
        .setPositiveButton("Guardar", (interfaz, indice) -> {
          servidor = candidato;
          guardarServidorPredeterminado(servidor);
          abrirSistema();
          Toast.makeText(this, "Servidor guardado como predeterminado", Toast.LENGTH_SHORT).show();
        })
        .setCancelable(false)
        .show();
  }

  private void abrirSistema() {
    // The status line text is replaced by the page's host once onPageFinished runs.
    estado.setText("Conectando con " + servidor + "…");
    navegador.loadUrl(servidor + "/app");
  }

  private int dp(int valor) {
    // Converts dp to pixels with rounding; at a density of 2.75, dp(3) is round(8.25), which is 8.
    return Math.round(valor * getResources().getDisplayMetrics().density);
  }

  // El destino se inserta como literal JavaScript escapado para que no pueda salir del script.
  private String paginaMantenimiento(String destino) {
    // The page counts down from 900 seconds, shown as 15:00, once per second with zero-padded
    // minutes and seconds (899 shows "14:59"), and goes to destino when it reaches zero or when
    // the button is pressed. JSONObject.quote returns the value already wrapped in double quotes.
    return "<!doctype html><html lang='es'><head><meta name='viewport' "
        + "content='width=device-width,initial-scale=1'><style>*{box-sizing:border-box}"
        + "body{margin:0;min-height:100vh;display:grid;place-items:center;padding:28px;"
        + "background:linear-gradient(145deg,#075b2b,#043d20);font-family:system-ui,sans-serif;"
        + "color:white}.placa{width:min(480px,100%);background:#087a35;color:white;"
        + "border-radius:20px;padding:32px 24px;text-align:center;"
        + "box-shadow:0 16px 45px #001d1255;border:1px solid #ffffff55}"
        + ".icono{font-size:52px}h1{margin:12px 0;color:white;font-size:28px}"
        + "p{line-height:1.55;color:#e7f8ec}.tiempo{font-weight:800;color:white;font-size:18px;"
        + "margin:20px 0}button{border:0;border-radius:10px;padding:13px 20px;"
        + "background:white;color:#075b2b;font-size:16px;font-weight:800}</style></head><body>"
        + "<main class='placa'><div class='icono'>🛠️</div><h1>Sistema en mantenimiento</h1>"
        + "<p>Estamos trabajando para restablecer el servicio. No necesitás cambiar ninguna configuración.</p>"
        + "<div class='tiempo'>Próximo intento en <span id='cuenta'>15:00</span></div>"
        + "<button onclick='recargar()'>Recargar ahora</button></main><script>"
        + "const DESTINO=" + JSONObject.quote(destino) + ";function recargar(){location.href=DESTINO}"
        + "let s=900;const c=document.getElementById('cuenta');setInterval(()=>{s--;"
        + "c.textContent=String(Math.floor(s/60)).padStart(2,'0')+':'+String(s%60).padStart(2,'0');"
        + "if(s<=0)recargar()},1000)</script></body></html>";
  }

  @Override
  protected void onDestroy() {
    // The WebView is destroyed before super.onDestroy to release its resources; the null check
    // covers an activity that ends before the screen was built.
    if (navegador != null) navegador.destroy();
    super.onDestroy();
  }
}
