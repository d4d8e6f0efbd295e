/*
 * Acts as a remote control for a scoreboard server. Each button press sends one text command
 * ("uno", "dos" or "atras") on a background thread over a new TCP connection to HOST:PUERTO. It
 * then reads a single JSON line in reply. The first reply that is applied fills in the player
 * names, and later replies fill in set scores, game points, the serve marker and campo, which
 * decides which command each button sends. Click and long-click share one two-second debounce
 * through tiempoAnterior. The socket field sc is replaced on every send and closed after each
 * exchange, and again on back or destroy.
 */
package com.velmevex.apuntaarbitraje;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class mando extends Activity{

    /**
     * Default address, replaced in onCreate when the "host" extra is present; each ClientThread
     * reads it at send time.
     */
    String  HOST = "192.168.43.1";
    /**
     * TCP port of the server, the same for every send.
     */
    final int PUERTO = 1111;

    /**
     * Raw reply lines: array holds the latest score reply and arrayJugadores the latest names
     * reply.
     */
    String array,arrayJugadores;
    JSONObject datosJson,datosJugadores;
    /**
     * True until a names reply has been shown on the UI thread; it picks which branch of
     * ClientThread.run parses the reply.
     */
    boolean controlJugadores = true;
    /**
     * Refers only to the most recent connection, because each ClientThread overwrites it.
     */
    Socket sc = null;
    /**
     * campo starts at 1, so before any score reply button2 sends "uno"; later the server sets both
     * campo and saque.
     */
    int saque,campo=1;
    TableLayout table;
    ArrayList<String> equipos = new ArrayList<>();

    /**
     * Both start at 0, so the first press always passes the debounce check, since the current time
     * is far above 2000 ms.
     */
    long  tiempo, tiempoAnterior;

    private Button btn1,btn2;
    TextView ja,jb,ja1,jb1,seta1,seta2,seta3,setb1,setb2,setb3,equipoa1,equipoa2,equipob1,equipob2;
    Vibrator vibrator;
    ImageView pelotaIzq,pelotaDer;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mando);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The "host" extra points the remote at another scoreboard
        String host = getIntent().getStringExtra("host");
        if (host != null) HOST = host;

        // Measured in pixels; width and height are used only to choose the layout below.
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        int width = mDisplayMetrics.widthPixels;
        int height = mDisplayMetrics.heightPixels;

        btn1 = findViewById(R.id.button2);
        btn2 = findViewById(R.id.button3);
        table = findViewById(R.id.marcadorTotal);
        equipoa1 = findViewById(R.id.equipoA);
        equipoa2 = findViewById(R.id.equipoA1);
        equipob1 = findViewById(R.id.equipoB);
        equipob2 = findViewById(R.id.equipoB1);
        seta1 = findViewById(R.id.seta1);
        seta2 = findViewById(R.id.seta2);
        seta3 = findViewById(R.id.seta3);
        setb1 = findViewById(R.id.setb1);
        setb2 = findViewById(R.id.setb2);
        setb3 = findViewById(R.id.setb3);
        ja = findViewById(R.id.ja);
        jb = findViewById(R.id.jb);
        pelotaDer = findViewById(R.id.pelotaDer);
        pelotaIzq = findViewById(R.id.pelotaIzq);
        btn1.setOnClickListener(mGlobal_OnClickListener);
        btn2.setOnClickListener(mGlobal_OnClickListener);
        btn1.setOnLongClickListener(mGlobal_OnLongClickListener);
        btn2.setOnLongClickListener(mGlobal_OnLongClickListener);

        // Small screens (e.g. watches) show only the two buttons
        if (width < 300 && height < 300) {
            // Both sides must be under 300 px: for example, 280x280 hides the score views, while
            // 280x480 keeps them and goes landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            table.setVisibility(View.GONE);equipoa1.setVisibility(View.GONE);
            equipoa2.setVisibility(View.GONE);equipob1.setVisibility(View.GONE);
            equipob2.setVisibility(View.GONE);seta1.setVisibility(View.GONE);
            seta2.setVisibility(View.GONE);seta3.setVisibility(View.GONE);
            setb1.setVisibility(View.GONE);setb2.setVisibility(View.GONE);
            setb3.setVisibility(View.GONE);
            ja.setVisibility(View.GONE);jb.setVisibility(View.GONE);
        } else {
            // The score table becomes visible once player names arrive in ClientThread.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        }


    }
    @Override
    public void onDestroy() {
        // Closes only the socket sc currently refers to; closing an already closed Socket has no
        // effect.
        super.onDestroy();
        if (sc!=null) {
            try {
                sc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * With campo 1, button2 sends "uno" and button3 sends "dos"; with campo 2 the mapping is
     * swapped.
     */
    View.OnClickListener mGlobal_OnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            tiempo = System.currentTimeMillis();
            // Ignore presses within two seconds of the previous one
            if (tiempo > tiempoAnterior+2000){
                switch (v.getId())
                {
                    case (R.id.button2):
                    {
                        // A campo other than 1 or 2 sends nothing, but the press still vibrates
                        // and resets the debounce timer.
                        if(campo ==1) {
                            lanzaDato("uno");
                            Log.d("EQUIPO 1", "uno");
                        }
                        if (campo==2){
                            lanzaDato("dos");
                            Log.d("EQUIPO 2", "dos");
                        }
                        Log.d("Click1", ""+tiempoAnterior);
                        vibrar(75);
                        break;
                    }
                    case (R.id.button3):
                    {
                        if(campo ==1) {
                            lanzaDato("dos");
                            Log.d("EQUIPO 2", "dos");
                        }
                        if (campo==2){
                            lanzaDato("uno");
                            Log.d("EQUIPO 1", "uno");
                        }
                        Log.d("Click2", ""+tiempoAnterior);
                        vibrar(75);
                        break;
                    }

                }
                // Updated only when a press is accepted, so ignored presses don't extend the
                // window: after an accepted press at 10000, presses at 11000 and 11900 are dropped
                // and one at 12001 is accepted.
                tiempoAnterior=tiempo;
            }
        }
    };
    /**
     * Either button sends "atras" regardless of campo, with a longer 500 ms vibration; it shares
     * tiempoAnterior with the click listener.
     */
    View.OnLongClickListener  mGlobal_OnLongClickListener = new View.OnLongClickListener () {

        @Override
        public boolean onLongClick(View v) {
            tiempo = System.currentTimeMillis();
            if (tiempo > tiempoAnterior+2000){
                switch (v.getId())
                {
                    case (R.id.button2):
                    {
                        lanzaDato("atras");
                        Log.d("Click1", ""+tiempoAnterior);
                        vibrar(500);
                        break;
                    }
                    case (R.id.button3):
                    {
                        lanzaDato("atras");
                        Log.d("Click2", ""+tiempoAnterior);
                        vibrar(500);
                        break;
                    }

                }
                tiempoAnterior=tiempo;
            }
            // Returning true consumes the long press, so no click is delivered for the same press.
            return true;
        }
    };
    /**
     * Each command gets its own thread, because Android disallows network I/O on the main thread;
     * threads are started and never joined.
     */
    public void lanzaDato(String dato){

        Thread t = new Thread(new ClientThread(dato));
        t.start();

    }

    public void vibrar (long tiempo){
        // Looks up the service on every call and skips vibration on devices without a vibrator;
        // the duration is in milliseconds.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator.hasVibrator()) {
            vibrator.vibrate(tiempo);
        }


    }

    @Override
    public void onBackPressed() {
        // super finishes the activity, and the socket is then closed here; onDestroy will try
        // closing it again.
        super.onBackPressed();
        if (sc!=null) {
            try {
                sc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Carries one command; each instance opens, uses and closes one connection.
     */
    class ClientThread implements Runnable {

        String datos;
        public ClientThread(String dato) {

            datos = dato;
        }
        @Override
        public void run() {

            try {

                // A literal IP address is parsed without a DNS lookup; a bad name throws
                // UnknownHostException, which is only logged.
                InetAddress serverAddr = InetAddress.getByName(HOST);

                sc = new Socket(serverAddr, PUERTO);


                DataOutputStream dataOutputStream = new DataOutputStream(
                        sc.getOutputStream());


                // writeBytes keeps only the low byte of each char; the trailing newline lets the
                // server read the command as a line.
                dataOutputStream.writeBytes(datos +"\n");

                // The first reply carries the player names, later ones the score
                if (controlJugadores==true) {
                    // readLine blocks until the server sends a line or closes; null means nothing
                    // is updated and controlJugadores stays true, so the next send asks for names
                    // again.
                    BufferedReader entradaJug = new BufferedReader(new InputStreamReader(sc.getInputStream()));
                    arrayJugadores = entradaJug.readLine();

                    if (arrayJugadores!=null) {


                        try {
                            // Parsed on the worker thread; if parsing fails the flag stays true
                            // and names are retried on the next send.
                            datosJugadores = new JSONObject(arrayJugadores);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {





                                        table.setVisibility(View.VISIBLE);

                                        // jugador1 and jugador2 form team A, and jugador3 and
                                        // jugador4 form team B; the buttons show pairs such as
                                        // "p1/p2".
                                        equipoa1.setText(datosJugadores.getString("jugador1"));
                                        equipoa2.setText(datosJugadores.getString("jugador2"));
                                        equipob1.setText(datosJugadores.getString("jugador3"));
                                        equipob2.setText(datosJugadores.getString("jugador4"));
                                        String juga1 = datosJugadores.getString("jugador1")+"/"+datosJugadores.getString("jugador2");
                                        String juga2 = datosJugadores.getString("jugador3")+"/"+datosJugadores.getString("jugador4");
                                        btn1.setText(juga1);
                                        btn2.setText(juga2);
                                        // Cleared only after every name has been set, so a missing
                                        // key throws first and names are fetched again on the next
                                        // send.
                                        controlJugadores=false;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });

                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                    }

                }else {

                    BufferedReader entrada = new BufferedReader(new InputStreamReader(sc.getInputStream()));
                    array = entrada.readLine();
                    if (array != null) {

                        try {

                            // Stored in a field that the UI runnable reads later, after this
                            // thread has moved on.
                            datosJson = new JSONObject(array);


                            // getString throws if "saque" is missing, which skips the whole UI
                            // update for this reply.
                            Log.d("DATOOOOOOS", datosJson.getString("saque"));


                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {




                                        seta1.setText(datosJson.getString("set1a"));
                                        seta2.setText(datosJson.getString("set2a"));
                                        seta3.setText(datosJson.getString("set3a"));
                                        setb1.setText(datosJson.getString("set1b"));
                                        setb2.setText(datosJson.getString("set2b"));
                                        setb3.setText(datosJson.getString("set3b"));
                                        // The new campo changes the button-to-command mapping from
                                        // the next press on.
                                        campo = Integer.parseInt(datosJson.getString("campo"));
                                        saque = Integer.parseInt(datosJson.getString("saque"));

                                        // Values other than 1 or 2 leave both ball icons as they
                                        // were.
                                        if (saque == 1) {
                                            pelotaIzq.setVisibility(View.VISIBLE);
                                            pelotaDer.setVisibility(View.INVISIBLE);
                                        }
                                        if (saque == 2) {
                                            pelotaIzq.setVisibility(View.INVISIBLE);
                                            pelotaDer.setVisibility(View.VISIBLE);
                                        }


                                        // A raw "45" is shown as ADV and any other value as sent,
                                        // for example "30" shows 30; each side is checked on its
                                        // own.
                                        if (datosJson.getString("ja1").equals("45")) {
                                            ja.setText("ADV");
                                        }

                                        if (datosJson.getString("jb1").equals("45")) {
                                            jb.setText("ADV");
                                        }



                                        if (!datosJson.getString("ja1").equals("45")) {
                                            ja.setText(datosJson.getString("ja1"));

                                        }

                                        if (!datosJson.getString("jb1").equals("45")) {
                                            jb.setText(datosJson.getString("jb1"));

                                        }



                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }


                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                }

                // One command and one reply per connection; after that the socket is closed.
                sc.close();
            }  catch (UnknownHostException e) {
                // Failures are only logged, and the screen keeps its previous values.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
