package com.velmevex.apuntaarbitraje;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class mandoTest {

    /**
     * Players reply reused by several tests. Per the assertion in
     * `laPrimeraRespuestaTraeLosJugadores`, the first two names form team A and the last two team
     * B.
     */
    static final String JUGADORES = "{jugador1:Ana,jugador2:Bea,jugador3:Carla,jugador4:Diana}";

    ServerSocket marcador;
    Intent arranque;
    mando actividad;

    @Before
    public void arranca() throws IOException {
        // The listener opens before the activity is built, so no connection from it can find the
        // port closed.
        abreMarcador();
        // The launcher's intent, pointed at this machine
        arranque = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velmevex.apuntaarbitraje").putExtra("host", "127.0.0.1");
        // `setup()` drives the activity through create, start and resume, so its views exist for
        // `findViewById`.
        actividad = Robolectric.buildActivity(mando.class, arranque).setup().get();
    }

    @After
    public void cierra() throws IOException {
        // Closing frees port 1111 so that the next test's `abreMarcador` can bind it again.
        marcador.close();
    }

    void abreMarcador() throws IOException {
        marcador = new ServerSocket();
        // Lets the port be bound again at once after a close, both between tests and inside
        // `unMarcadorCaidoORotoNoTumbaElMando`.
        marcador.setReuseAddress(true);
        marcador.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1111));
        // `accept` throws `SocketTimeoutException` after 5 s, so a press that never connects fails
        // the test instead of hanging it.
        marcador.setSoTimeout(5000);
    }

    // Plays the scoreboard for one connection: returns the command read, once the remote has shown the reply
    String responde(String respuesta) throws IOException {
        try (Socket s = marcador.accept()) {
            s.setSoTimeout(5000);
            BufferedReader entrada = new BufferedReader(new InputStreamReader(s.getInputStream()));
            String dato = entrada.readLine();
            s.getOutputStream().write((respuesta + "\n").getBytes());
            // `null` means end of stream: the remote closed its side.
            assertNull(entrada.readLine()); // the remote closes after posting what it read
            // Runs the work queued on the main thread, where the remote applies the reply to its
            // views.
            shadowOf(Looper.getMainLooper()).idle();
            return dato;
        }
    }

    String pulsa(int boton, String respuesta) throws IOException {
        actividad.tiempoAnterior = 0; // as if two seconds had passed since the last press
        actividad.findViewById(boton).performClick();
        return responde(respuesta);
    }

    String textos(int... ids) {
        StringBuilder textos = new StringBuilder();
        // Texts are joined with one space each, so "Ana" and "Bea" give " Ana Bea". The
        // `substring(1)` then drops the leading space, which means at least one id is needed.
        for (int id : ids) textos.append(' ').append(((TextView) actividad.findViewById(id)).getText());
        return textos.substring(1);
    }

    long vibracion() {
        // Duration of the last vibration requested from the shadow vibrator.
        return shadowOf((Vibrator) actividad.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void arrancaDesdeElLanzadorEnHorizontal() {
        // The launcher intent resolves to `mando`, so it is the app's entry activity.
        assertEquals(mando.class.getName(), arranque.getComponent().getClassName());
        assertEquals(View.VISIBLE, actividad.findViewById(R.id.button2).getVisibility());
        assertEquals(View.VISIBLE, actividad.findViewById(R.id.button3).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, actividad.getRequestedOrientation());
    }

    /**
     * A 200×200 dp screen, treated as a watch by the remote.
     */
    @Test
    @Config(qualifiers = "w200dp-h200dp-mdpi")
    public void enUnRelojSoloQuedanLosBotones() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, actividad.getRequestedOrientation());
        for (int id : new int[] {R.id.marcadorTotal, R.id.equipoA, R.id.equipoA1, R.id.equipoB, R.id.equipoB1,
                R.id.seta1, R.id.seta2, R.id.seta3, R.id.setb1, R.id.setb2, R.id.setb3, R.id.ja, R.id.jb}) {
            assertEquals(View.GONE, actividad.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, actividad.findViewById(R.id.button2).getVisibility());
        assertEquals(View.VISIBLE, actividad.findViewById(R.id.button3).getVisibility());
    }

    @Test
    public void cadaBotonApuntaASuEquipoYVibraUnaVezCadaDosSegundos() throws IOException {
        assertEquals("uno", pulsa(R.id.button2, JUGADORES));
        // A normal press vibrates for 75 ms.
        assertEquals(75, vibracion());
        actividad.findViewById(R.id.button3).performClick(); // too soon: nothing is sent
        // Shortened so the check that no connection arrives waits only half a second.
        marcador.setSoTimeout(500);
        assertThrows(SocketTimeoutException.class, marcador::accept);
        assertEquals("dos", pulsa(R.id.button3, JUGADORES));
    }

    @Test
    public void laPrimeraRespuestaTraeLosJugadores() throws IOException {
        pulsa(R.id.button2, JUGADORES);
        assertEquals(View.VISIBLE, actividad.findViewById(R.id.marcadorTotal).getVisibility());
        assertEquals("Ana Bea Carla Diana Ana/Bea Carla/Diana",
                textos(R.id.equipoA, R.id.equipoA1, R.id.equipoB, R.id.equipoB1, R.id.button2, R.id.button3));
    }

    @Test
    public void lasSiguientesTraenElMarcadorYElCampo() throws IOException {
        pulsa(R.id.button2, JUGADORES);
        // Here "45" shows as "ADV", `saque` 2 shows the ball on the right, and `campo` 2 swaps
        // which team each button scores for.
        pulsa(R.id.button2, "{set1a:6,set2a:2,set3a:0,set1b:4,set2b:3,set3b:0,ja1:45,jb1:40,saque:2,campo:2}");
        assertEquals("6 2 0 4 3 0 ADV 40",
                textos(R.id.seta1, R.id.seta2, R.id.seta3, R.id.setb1, R.id.setb2, R.id.setb3, R.id.ja, R.id.jb));
        assertEquals(View.INVISIBLE, actividad.findViewById(R.id.pelotaIzq).getVisibility());
        assertEquals(View.VISIBLE, actividad.findViewById(R.id.pelotaDer).getVisibility());
        // Ends changed: the left button now scores for team 2
        assertEquals("dos", pulsa(R.id.button2, "{}"));
    }

    @Test
    public void unaPulsacionLargaDeshace() throws IOException {
        // A long press sends "atras" and vibrates for 500 ms.
        actividad.findViewById(R.id.button3).performLongClick();
        assertEquals("atras", responde(JUGADORES));
        assertEquals(500, vibracion());
    }

    @Test
    public void unMarcadorCaidoORotoNoTumbaElMando() throws Exception {
        marcador.close();
        actividad.findViewById(R.id.button2).performClick(); // nobody listens
        // Gives that failed attempt time to end before the port listens again, so it cannot reach
        // the new socket.
        Thread.sleep(500);
        abreMarcador();
        // The command is still sent, but an unparseable reply leaves the scoreboard hidden.
        assertEquals("uno", pulsa(R.id.button2, "no es json"));
        assertEquals(View.GONE, actividad.findViewById(R.id.marcadorTotal).getVisibility());
        pulsa(R.id.button2, JUGADORES);
        // A valid reply after a broken one is still applied.
        assertEquals("Ana/Bea", textos(R.id.button2));
    }
}
