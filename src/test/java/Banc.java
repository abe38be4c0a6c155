// Banc d'essai : démarre le serveur de remplacement comme le README (java stubs/ServeurApi.java sur
// un port libre), lance des Interface comme main le fait, et leur passe clics et touches par la
// file d'évènements du sketch, qui appelle mousePressed, keyPressed et mouseWheel.
import static org.junit.jupiter.api.Assertions.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.data.JSONObject;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

class Banc implements AutoCloseable {

  /**
   * Password of every account here, admin included; its 19 characters pass the server's rule of 12
   * to 128.
   */
  static final String MDP = "mot-de-passe-solide";

  record Reponse(int code, String corps, String cookie) {}

  interface Condition { boolean vraie() throws Exception; }

  final String url;
  final Process serveur;
  final HttpClient http = HttpClient.newHttpClient();

  Banc(String version) throws Exception {
    int port;
    // Port 0 lets the system pick a free loopback port. The socket is closed at once so the child
    // server can bind that port.
    try (ServerSocket libre = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) { port = libre.getLocalPort(); }
    url = "http://localhost:" + port;
    // Runs the server source with the tests' own JDK; the relative path requires running from the
    // project root.
    serveur = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ServeurApi.java", "" + port, "admin:" + MDP, version).inheritIO().start();
    // start() returns before the server listens, so this polls until /version answers 200.
    attendre(() -> appel("GET", "/version", null, "").code() == 200);
  }

  public void close() { serveur.destroy(); }

  Interface demarrer() throws Exception {
    // The property is JVM-wide, so it is set again on every start; ComptesTest starts sketches
    // from two benches in turn.
    System.setProperty("intlist.api", url);
    Interface s = new Interface();
    PApplet.runSketch(new String[] { "Interface" }, s);
    // Only once two frames are drawn and no remembered-login restore is running can a test read
    // connecte, as ConnexionMemoriseeTest does right after this.
    attendre(() -> s.frameCount > 1 && !s.restaurationEnCours);
    return s;
  }

  // Démarre une Interface et la connecte au compte par le formulaire.
  Interface connecte(String nom) throws Exception {
    Interface s = demarrer();
    seConnecter(s, nom, MDP);
    attendre(() -> s.connecte);
    return s;
  }

  static void arreter(Interface s) { if (s != null) s.dispose(); }

  // Les appels du client : jeton CSRF de la session pour tout ce qui n'est pas GET.
  Reponse appel(String methode, String route, String corps, String cookie) throws Exception {
    HttpRequest.Builder demande = HttpRequest.newBuilder(URI.create(url + route));
    if (!methode.equals("GET")) {
      Reponse csrf = appel("GET", "/auth/csrf", null, cookie);
      if (!csrf.cookie().isEmpty()) cookie = csrf.cookie();
      demande.header("X-CSRF-TOKEN", JSONObject.parse(csrf.corps()).getString("token"));
    }
    if (!cookie.isEmpty()) demande.header("Cookie", cookie);
    HttpResponse<String> r = http.send(demande.method(methode, corps == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(corps)).build(), HttpResponse.BodyHandlers.ofString());
    // Only the name=value part of Set-Cookie is kept, ready to send back; a reply without
    // Set-Cookie gives an empty string.
    return new Reponse(r.statusCode(), r.body(), r.headers().firstValue("Set-Cookie").map(c -> c.split(";")[0]).orElse(""));
  }

  /**
   * Values are pasted into the JSON unescaped, so names and passwords must not hold quotes or
   * backslashes.
   */
  String identifiants(String nom, String mdp) { return "{\"username\":\"" + nom + "\",\"password\":\"" + mdp + "\"}"; }

  /**
   * The reply is ignored: a name already taken gives 409 without failing the test.
   */
  void inscrire(String nom) throws Exception { appel("POST", "/auth/register", identifiants(nom, MDP), ""); }

  Reponse connecter(String nom, String mdp) throws Exception { return appel("POST", "/auth/login", identifiants(nom, mdp), ""); }

  static void attendre(Condition condition) throws InterruptedException {
    // Checks every 50 ms for up to 20 s. A condition that throws, such as a request to a server
    // not yet up, counts as not met.
    for (long fin = System.currentTimeMillis() + 20000; System.currentTimeMillis() < fin; Thread.sleep(50)) {
      try { if (condition.vraie()) return; } catch (Exception e) { }
    }
    fail("Condition jamais remplie");
  }

  // Attend deux images, pour que le sketch ait traité ce qui vient d'être mis dans sa file.
  static void images(Interface s) throws InterruptedException {
    int depart = s.frameCount;
    attendre(() -> s.frameCount > depart + 1);
  }

  static void clic(Interface s, int x, int y) throws InterruptedException {
    // Events are queued and handled by the sketch at frame time, so the wait below is what makes
    // the press visible to the test.
    s.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.PRESS, 0, x, y, PApplet.LEFT, 1));
    images(s);
  }

  static void molette(Interface s, int x, int y, int crans) throws InterruptedException {
    // The move comes first so the sketch's mouse position is at x, y when the wheel is handled.
    s.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.MOVE, 0, x, y, 0, 0));
    s.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.WHEEL, 0, x, y, 0, crans));
    images(s);
  }

  // \n donne Entrée, \b Retour arrière, \t Tab : les codes de ces touches dans Processing.
  static void taper(Interface s, String texte) throws InterruptedException {
    for (char c : texte.toCharArray()) s.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, c, c));
    images(s);
  }

  static void seConnecter(Interface s, String nom, String mdp) throws InterruptedException {
    clic(s, 450, 229);
    taper(s, nom);
    clic(s, 450, 292);
    taper(s, mdp + "\n");
  }

  // Copie d'une liste que les fils du sketch remplacent sous son verrou.
  static <T> List<T> copie(List<T> liste) { synchronized (liste) { return new ArrayList<T>(liste); } }
}
