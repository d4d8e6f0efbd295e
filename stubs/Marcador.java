// Stand-in for the padel scoreboard device that the remote `mando` drives (the real one is a phone at the
// court, not to be had here). Start it with: java stubs/Marcador.java [jugador1 jugador2 jugador3 jugador4]
// It listens on port 1111; for each connection it reads one command (uno, dos or atras), applies it to the
// match and answers one JSON line with the players and the score, computed from the points played so far.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class Marcador {

    static ArrayList<Integer> puntos = new ArrayList<>(); // the team (1 or 2) that won each point, in order
    static int[] juegos = new int[6]; // games of set 1, 2, 3: team 1 at even indexes, team 2 at odd ones
    static int puntosA, puntosB, totales, setsA, setsB;

    public static void main(String[] args) throws IOException {
        String[] jugadores = args.length == 4 ? args : new String[] {"Jugador1", "Jugador2", "Jugador3", "Jugador4"};
        try (ServerSocket servidor = new ServerSocket(1111)) {
            while (true) {
                try (Socket sc = servidor.accept()) {
                    String dato = new BufferedReader(new InputStreamReader(sc.getInputStream())).readLine();
                    aplica(dato);
                    String respuesta = marcador(jugadores);
                    System.out.println(dato + " -> " + respuesta);
                    sc.getOutputStream().write((respuesta + "\n").getBytes("UTF-8"));
                }
            }
        }
    }

    static void aplica(String dato) {
        if ("atras".equals(dato) && !puntos.isEmpty()) {
            puntos.remove(puntos.size() - 1);
        } else if (("uno".equals(dato) || "dos".equals(dato)) && setsA < 2 && setsB < 2) {
            puntos.add("uno".equals(dato) ? 1 : 2);
        }
        cuenta();
    }

    // Plays the match again from its first point, so that undoing a point also undoes a game or a set
    static void cuenta() {
        juegos = new int[6];
        int set = puntosA = puntosB = totales = setsA = setsB = 0;
        for (int punto : puntos) {
            if (punto == 1) puntosA++; else puntosB++;
            if (Math.max(puntosA, puntosB) >= 4 && Math.abs(puntosA - puntosB) >= 2) {
                juegos[2 * set + (puntosA > puntosB ? 0 : 1)]++;
                puntosA = puntosB = 0;
                totales++;
                int ja = juegos[2 * set], jb = juegos[2 * set + 1];
                if (Math.max(ja, jb) >= 6 && Math.abs(ja - jb) >= 2) {
                    if (ja > jb) setsA++; else setsB++;
                    set++;
                }
            }
        }
    }

    // 0, 15, 30, 40; at deuce both 40, and 45 for the advantage
    static String tanto(int propios, int ajenos) {
        if (propios >= 3 && ajenos >= 3) return propios > ajenos ? "45" : "40";
        return new String[] {"0", "15", "30", "40"}[propios];
    }

    // The serve passes every game; ends change after every odd game
    static String marcador(String[] j) {
        return String.format("{\"jugador1\":\"%s\",\"jugador2\":\"%s\",\"jugador3\":\"%s\",\"jugador4\":\"%s\","
                + "\"set1a\":\"%d\",\"set2a\":\"%d\",\"set3a\":\"%d\",\"set1b\":\"%d\",\"set2b\":\"%d\",\"set3b\":\"%d\","
                + "\"ja1\":\"%s\",\"jb1\":\"%s\",\"saque\":\"%d\",\"campo\":\"%d\"}",
                j[0], j[1], j[2], j[3], juegos[0], juegos[2], juegos[4], juegos[1], juegos[3], juegos[5],
                tanto(puntosA, puntosB), tanto(puntosB, puntosA), 1 + totales % 2, 1 + (totales + 1) / 2 % 2);
    }
}
