package com.zalrovio.acarc.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private MainActivity actividad;

  private MainActivity abrir(Intent intento) {
    actividad = Robolectric.buildActivity(MainActivity.class, intento).setup().get();
    ShadowLooper.idleMainLooper();
    return actividad;
  }

  private Intent lanzador() {
    return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
  }

  @SuppressWarnings("unchecked")
  private <T> T vista(int indice) {
    ViewGroup contenido = actividad.findViewById(android.R.id.content);
    return (T) ((ViewGroup) contenido.getChildAt(0)).getChildAt(indice);
  }

  private WebView navegador() {
    return vista(3);
  }

  private AlertDialog dialogo() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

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
    for (String invalida : new String[] { " ", "ftp://club.test" }) {
      campo.setText(invalida);
      pulsar(AlertDialog.BUTTON_POSITIVE);
      assertEquals("Ingresá una dirección válida", campo.getError().toString());
      assertTrue(dialogo.isShowing());
    }
    campo.setText(" club.test:8080// ");
    pulsar(AlertDialog.BUTTON_POSITIVE);
    assertFalse(dialogo.isShowing());
    assertEquals("http://club.test:8080",
        app.getSharedPreferences("acarc_unificada", Context.MODE_PRIVATE).getString("servidor", ""));
    assertEquals("Conectando con http://club.test:8080…", ((TextView) vista(2)).getText().toString());
    assertEquals("http://club.test:8080/app", shadowOf(navegador()).getLastLoadedUrl());
  }

  @Test
  public void primerUsoCerrarTerminaLaApp() {
    abrir(lanzador());
    pulsar(AlertDialog.BUTTON_NEGATIVE);
    assertTrue(actividad.isFinishing());
  }
}
