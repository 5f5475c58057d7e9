/*
 * These Robolectric tests drive MainActivity through its own views, dialogs, WebView clients and
 * intents, checking server setup, deep links, clipboard import, navigation, permissions, uploads
 * and downloads. Each test saves or clears the "servidor" preference, then opens the activity with
 * abrir, which idles the main looper so posted dialogs and loads appear before any assertion. The
 * helpers find views by position under the first child of the content root: 0 is the button bar, 1
 * the progress bar, 2 the status text and 3 the WebView, so reordering the layout breaks every
 * test. Fake WebView requests record their grant or deny calls in respuestas for later comparison.
 */
package com.zalrovio.acarc.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Used for the preferences, the package manager, system services and shadowOf(app) calls.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled by the PermissionRequest fakes in call order; JUnit makes a new instance for each test,
   * so it starts empty.
   */
  private final List<String> respuestas = new ArrayList<>();
  /**
   * Replaced on every abrir call, so newIntent in a test goes to the most recently opened
   * activity.
   */
  private ActivityController<MainActivity> controlador;
  private MainActivity actividad;

  /**
   * setup() runs the activity through create, start and resume; idling afterwards lets the first
   * dialog or page load run.
   */
  private void abrir(Intent intento) {
    controlador = Robolectric.buildActivity(MainActivity.class, intento).setup();
    actividad = controlador.get();
    ShadowLooper.idleMainLooper();
  }

  /**
   * Must match the file name the activity reads; callers use commit() so the value is written
   * before the activity is built.
   */
  private SharedPreferences preferencias() {
    return app.getSharedPreferences("acarc_unificada", Context.MODE_PRIVATE);
  }

  private void abrirConServidor() {
    preferencias().edit().putString("servidor", "http://club.test").commit();
    abrir(lanzador());
  }

  /**
   * Resolves the manifest's launcher entry, so the activity is started the way the home screen
   * would start it.
   */
  private Intent lanzador() {
    return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
  }

  /**
   * The cast is unchecked, so a wrong index surfaces as a ClassCastException at the caller's
   * assignment, not here.
   */
  @SuppressWarnings("unchecked")
  private <T> T vista(int indice) {
    ViewGroup contenido = actividad.findViewById(android.R.id.content);
    // Assumes the first child of the content root is a ViewGroup whose children keep the fixed
    // order listed above.
    return (T) ((ViewGroup) contenido.getChildAt(0)).getChildAt(indice);
  }

  private WebView navegador() {
    return vista(3);
  }

  private String cargada() {
    return shadowOf(navegador()).getLastLoadedUrl();
  }

  private TextView estado() {
    return vista(2);
  }

  /**
   * Indices are children of the bar at position 0; the tests use 1 for home, 2 for reload and 3
   * for the server dialog.
   */
  private void tocar(int boton) {
    ((ViewGroup) vista(0)).getChildAt(boton).performClick();
    ShadowLooper.idleMainLooper();
  }

  /**
   * Only the URL and the main-frame flag vary; headers are null, so the client under test must not
   * depend on them.
   */
  private static WebResourceRequest solicitud(String url, boolean principal) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return principal; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return null; }
    };
  }

  private PermissionRequest pedido(String origen, String recurso) {
    return new PermissionRequest() {
      public Uri getOrigin() { return Uri.parse(origen); }
      public String[] getResources() { return new String[] { recurso }; }
      // Records "concedido " followed by the granted resources joined with commas, so the
      // assertion also checks which resources were granted.
      public void grant(String[] recursos) { respuestas.add("concedido " + String.join(",", recursos)); }
      public void deny() { respuestas.add("negado"); }
    };
  }

  /**
   * Returns null when no dialog has been shown in the current test, which the tests use to assert
   * that nothing was asked.
   */
  private AlertDialog dialogo() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /**
   * Idling after the click lets the dismissal and any load or save it triggers finish.
   */
  private void pulsar(int boton) {
    dialogo().getButton(boton).performClick();
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void primerUsoPideElServidorYAbreLaApp() {
    abrir(lanzador());
    AlertDialog dialogo = dialogo();
    assertEquals("Servidor del sistema", shadowOf(dialogo).getTitle());
    assertFalse(shadowOf(dialogo).isCancelable());
    EditText campo = (EditText) shadowOf(dialogo).getView();
    // A blank entry and a non-http scheme are both rejected with a field error, and the dialog
    // stays open.
    for (String invalida : new String[] { " ", "ftp://club.test" }) {
      campo.setText(invalida);
      pulsar(AlertDialog.BUTTON_POSITIVE);
      assertEquals("Ingresá una dirección válida", campo.getError().toString());
      assertTrue(dialogo.isShowing());
    }
    campo.setText(" club.test:8080// ");
    pulsar(AlertDialog.BUTTON_POSITIVE);
    assertFalse(dialogo.isShowing());
    assertEquals("http://club.test:8080", preferencias().getString("servidor", ""));
    assertTrue(preferencias().getBoolean("servidor_confirmado", false));
    assertEquals("Conectando con http://club.test:8080…", estado().getText().toString());
    assertEquals("http://club.test:8080/app", cargada());
  }

  @Test
  public void primerUsoCerrarTerminaLaApp() {
    abrir(lanzador());
    // On first run the negative button ends the activity, since it cannot work without a server.
    pulsar(AlertDialog.BUTTON_NEGATIVE);
    assertTrue(actividad.isFinishing());
  }

  @Test
  public void conServidorGuardadoAbreSinPreguntar() {
    abrirConServidor();
    assertNull(dialogo());
    assertEquals("http://club.test/app", cargada());
  }

  @Test
  public void enlaceDeConfiguracionAlIniciarSinServidor() {
    Intent enlace = new Intent(Intent.ACTION_VIEW, Uri.parse("acarc://config?server=club.test"));
    assertEquals(MainActivity.class.getName(),
        app.getPackageManager().resolveActivity(enlace, 0).activityInfo.name);
    abrir(enlace);
    assertEquals("¿Usar http://club.test como servidor predeterminado?", shadowOf(dialogo()).getMessage());
    // Declining the link's server with nothing saved falls back to the non-cancelable first-run
    // prompt.
    pulsar(AlertDialog.BUTTON_NEGATIVE);
    assertEquals("Servidor del sistema", shadowOf(dialogo()).getTitle());
    assertFalse(shadowOf(dialogo()).isCancelable());
  }

  @Test
  public void enlaceDeConfiguracionConLaAppAbierta() {
    abrirConServidor();
    // No prompt for a non-acarc scheme, a host other than config, or a server that names the one
    // already saved once its trailing slash is dropped.
    for (String ignorado : new String[] { "https://config?server=otro.test", "acarc://otro?server=otro.test",
        "acarc://config?server=club.test/" }) {
      controlador.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ignorado)));
      assertNull(dialogo());
    }
    // A new server arriving while the app is open is asked about, saved and loaded, then confirmed
    // with a toast.
    controlador.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("acarc://config?server=otro.test:9000")));
    pulsar(AlertDialog.BUTTON_POSITIVE);
    assertEquals("http://otro.test:9000", preferencias().getString("servidor", ""));
    assertEquals("http://otro.test:9000/app", cargada());
    assertEquals("Servidor guardado como predeterminado", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void importaElServidorDelPortapapeles() {
    ClipboardManager portapapeles = app.getSystemService(ClipboardManager.class);
    // Text without the expected prefix is left on the clipboard and supplies no server.
    portapapeles.setPrimaryClip(ClipData.newPlainText("", "hola"));
    abrir(lanzador());
    assertEquals("hola", portapapeles.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals("", preferencias().getString("servidor", ""));
    preferencias().edit().putString("servidor", "http://club.test").commit();
    // Clipboard text with the "ACARC-SERVER:" prefix is cleared and offered even though a server
    // is already saved; the saved value stays until the user accepts.
    portapapeles.setPrimaryClip(ClipData.newPlainText("", "ACARC-SERVER:otro.test/"));
    abrir(lanzador());
    assertEquals("", portapapeles.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals("http://club.test", preferencias().getString("servidor", ""));
    assertEquals("¿Usar http://otro.test como servidor predeterminado?", shadowOf(dialogo()).getMessage());
    pulsar(AlertDialog.BUTTON_POSITIVE);
    assertEquals("http://otro.test", preferencias().getString("servidor", ""));
    assertEquals("http://otro.test/app", cargada());
  }

  @Test
  public void barraInicioRecargarYServidor() {
    abrirConServidor();
    // Moves away from /app so the home button has a page to return from.
    navegador().loadUrl("http://club.test/socios");
    tocar(1);
    assertEquals("http://club.test/app", cargada());
    tocar(2);
    assertEquals(1, shadowOf(navegador()).getReloadInvocations());
    tocar(3);
    // Opened from the bar, the server dialog can be cancelled and shows the current server;
    // cancelling keeps the app running, unlike on first run.
    assertTrue(shadowOf(dialogo()).isCancelable());
    assertEquals("http://club.test", ((EditText) shadowOf(dialogo()).getView()).getText().toString());
    pulsar(AlertDialog.BUTTON_NEGATIVE);
    assertFalse(actividad.isFinishing());
  }

  @Test
  public void atrasVuelveEnElHistorialOPreguntaAntesDeCerrar() {
    abrirConServidor();
    // With WebView history available, back goes one page back and asks nothing; without history,
    // it asks before closing.
    shadowOf(navegador()).setCanGoBack(true);
    actividad.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(navegador()).getGoBackInvocations());
    assertNull(dialogo());
    shadowOf(navegador()).setCanGoBack(false);
    actividad.getOnBackPressedDispatcher().onBackPressed();
    assertEquals("¿Cerrar ACARC?", shadowOf(dialogo()).getMessage());
    pulsar(AlertDialog.BUTTON_POSITIVE);
    assertTrue(actividad.isFinishing());
  }

  @Test
  public void enlacesDelServidorQuedanYLosDemasSeAbrenAfuera() {
    abrirConServidor();
    WebViewClient cliente = shadowOf(navegador()).getWebViewClient();
    assertFalse(cliente.shouldOverrideUrlLoading(navegador(), solicitud("https://CLUB.test/socios", true)));
    assertNull(shadowOf(actividad).getNextStartedActivity());
    for (String externo : new String[] { "https://otro.test/", "intent://club.test/" }) {
      assertTrue(cliente.shouldOverrideUrlLoading(navegador(), solicitud(externo, true)));
      Intent abierto = shadowOf(actividad).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, abierto.getAction());
      assertEquals(externo, abierto.getDataString());
    }
    // Makes startActivity fail when no activity can handle the intent, so the unknown scheme
    // reaches the failure toast.
    shadowOf(app).checkActivities(true);
    assertTrue(cliente.shouldOverrideUrlLoading(navegador(), solicitud("otro://club.test/", true)));
    assertEquals("No se pudo abrir el enlace", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void progresoYEstadoSiguenLaCarga() {
    abrirConServidor();
    ProgressBar progreso = vista(1);
    WebChromeClient cromo = shadowOf(navegador()).getWebChromeClient();
    // The bar shows progress below 100 and hides once it reaches 100.
    cromo.onProgressChanged(navegador(), 40);
    assertEquals(40, progreso.getProgress());
    assertEquals(View.VISIBLE, progreso.getVisibility());
    cromo.onProgressChanged(navegador(), 100);
    assertEquals(View.GONE, progreso.getVisibility());
    // When the page finishes, the status shows only the host of the finished URL.
    shadowOf(navegador()).getWebViewClient().onPageFinished(navegador(), "http://club.test/app/socios");
    assertEquals("Conectado: club.test", estado().getText().toString());
  }

  @Test
  public void errorDeLaPaginaPrincipalMuestraMantenimiento() {
    abrirConServidor();
    WebViewClient cliente = shadowOf(navegador()).getWebViewClient();
    // Errors on subresources leave the status visible and load no replacement page.
    cliente.onReceivedError(navegador(), solicitud("http://club.test/logo.png", false), null);
    assertEquals(View.VISIBLE, estado().getVisibility());
    assertNull(shadowOf(navegador()).getLastLoadDataWithBaseURL());
    // A main-frame error hides the status and loads an inline maintenance page whose script
    // retries DESTINO, the failed URL written as an escaped JavaScript string.
    cliente.onReceivedError(navegador(), solicitud("http://club.test/app", true), null);
    assertEquals(View.GONE, estado().getVisibility());
    String pagina = shadowOf(navegador()).getLastLoadDataWithBaseURL().data;
    assertTrue(pagina.contains("linear-gradient(145deg,#075b2b,#043d20)"));
    assertTrue(pagina.contains("<h1>Sistema en mantenimiento</h1>"));
    assertTrue(pagina.contains("const DESTINO=\"http:\\/\\/club.test\\/app\";"));
    assertTrue(pagina.endsWith("if(s<=0)recargar()},1000)</script></body></html>"));
    // The older callback with an error code and failing URL also produces the page, with DESTINO
    // set to that URL.
    cliente.onReceivedError(navegador(), -2, "sin red", "http://club.test/app/socios");
    assertTrue(shadowOf(navegador()).getLastLoadDataWithBaseURL().data
        .contains("DESTINO=\"http:\\/\\/club.test\\/app\\/socios\""));
  }

  /**
   * Mimics Robolectric's permission flow: the request arrives as a started activity for result
   * carrying the permission names, and the answer goes back as its result, granting the permission
   * first when allowed.
   */
  private void responderPermisoCamara(int respuesta) {
    Intent pedido = shadowOf(actividad).getNextStartedActivityForResult().intent;
    String[] permisos = pedido.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(permisos));
    if (respuesta == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(permisos);
    shadowOf(actividad).receiveResult(pedido, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permisos)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { respuesta }));
  }

  @Test
  public void camaraSoloParaElServidorYConPermiso() {
    abrirConServidor();
    WebChromeClient cromo = shadowOf(navegador()).getWebChromeClient();
    String video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    // A foreign origin asking for video, and the server asking for audio, are both denied without
    // any permission prompt.
    cromo.onPermissionRequest(pedido("https://otro.test", video));
    cromo.onPermissionRequest(pedido("http://club.test", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
    assertNull(shadowOf(actividad).peekNextStartedActivityForResult());
    // Trace: first server video request prompts and is denied; the second prompts and is granted;
    // the third finds camera already granted, so it is granted with no prompt, giving three
    // denials then two grants.
    cromo.onPermissionRequest(pedido("http://club.test", video));
    responderPermisoCamara(PackageManager.PERMISSION_DENIED);
    cromo.onPermissionRequest(pedido("http://club.test", video));
    responderPermisoCamara(PackageManager.PERMISSION_GRANTED);
    cromo.onPermissionRequest(pedido("http://club.test", video));
    assertNull(shadowOf(actividad).peekNextStartedActivityForResult());
    assertEquals(Arrays.asList("negado", "negado", "negado", "concedido " + video, "concedido " + video),
        respuestas);
  }

  @Test
  public void subirArchivosDevuelveLosElegidos() {
    abrirConServidor();
    WebChromeClient.FileChooserParams parametros = new WebChromeClient.FileChooserParams() {
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
      public int getMode() { return MODE_OPEN_MULTIPLE; }
      public String[] getAcceptTypes() { return new String[0]; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
    };
    ClipData lista = ClipData.newRawUri("", Uri.parse("content://archivos/1"));
    lista.addItem(new ClipData.Item(Uri.parse("content://archivos/2")));
    Intent varios = new Intent();
    varios.setClipData(lista);
    // Three outcomes: several files in ClipData, one file in the data URI, and a cancelled picker,
    // which should deliver null.
    Intent[] elegidos = { varios, new Intent().setData(Uri.parse("content://archivos/3")), null };
    List<String> entregados = new ArrayList<>();
    for (Intent elegido : elegidos) {
      assertTrue(shadowOf(navegador()).getWebChromeClient().onShowFileChooser(navegador(),
          archivos -> entregados.add(Arrays.toString(archivos)), parametros));
      // Each picker intent must be GET_CONTENT for openable files of any type.
      Intent selector = shadowOf(actividad).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_GET_CONTENT, selector.getAction());
      assertTrue(selector.hasCategory(Intent.CATEGORY_OPENABLE));
      assertEquals("*/*", selector.getType());
      shadowOf(actividad).receiveResult(selector, elegido == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, elegido);
    }
    assertEquals(Arrays.asList("[content://archivos/1, content://archivos/2]", "[content://archivos/3]", "null"),
        entregados);
  }

  @Test
  public void descargaVaAlAdministradorDeDescargas() {
    abrirConServidor();
    // The download request should carry this cookie for the server's URL and the user agent given
    // by the WebView.
    CookieManager.getInstance().setCookie("http://club.test", "sesion=abc");
    shadowOf(navegador()).getDownloadListener()
        .onDownloadStart("http://club.test/informe.pdf", "Agente/1", "", "application/pdf", 10);
    assertEquals("Descarga iniciada", ShadowToast.getTextOfLatestToast());
    DownloadManager descargas = app.getSystemService(DownloadManager.class);
    ShadowDownloadManager.ShadowRequest pedido = shadowOf(shadowOf(descargas).getRequest(0));
    assertEquals("http://club.test/informe.pdf", pedido.getUri().toString());
    assertTrue(pedido.getRequestHeaders().contains(Pair.create("User-Agent", "Agente/1")));
    assertTrue(pedido.getRequestHeaders().contains(Pair.create("Cookie", "sesion=abc")));
    // The file lands in a Download folder under a name of "club-" followed by digits.
    assertTrue(pedido.getDestination().getPath().matches(".*/Download/club-\\d+"));
    // A blob: URL cannot be queued, so the toast reports failure and the request count stays at 1.
    shadowOf(navegador()).getDownloadListener()
        .onDownloadStart("blob:http://club.test/x", "Agente/1", "", "application/pdf", 10);
    assertEquals("No se pudo iniciar la descarga", ShadowToast.getTextOfLatestToast());
    assertEquals(1, shadowOf(descargas).getRequestCount());
  }
}
