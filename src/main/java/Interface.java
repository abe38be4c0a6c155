/*
 * Desktop client, built on Processing, for a shared list of player names kept on a remote HTTP
 * API, with login, sign-up, account administration and an in-game check. `setup` starts two
 * background threads: a version check and a restore of a remembered session. `draw` then picks one
 * screen per frame from state flags. Mouse and key handlers edit text fields and start network
 * work through `thread()`. The background methods set volatile busy flags and write results into
 * fields that `draw` reads. Every non-GET request first asks `obtenirCsrf` for a token bound to a
 * session cookie. A "stay connected" token is kept on disk, encrypted with Windows DPAPI through
 * PowerShell.
 */
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import processing.core.PApplet;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.event.MouseEvent;

public class Interface extends PApplet {

  /**
   * Compared with the server's value in `verifierVersion` by plain string equality, so any
   * difference, including an older server string, shows the update banner.
   */
  String VERSION_APP = "1.1.0";

  /**
   * Both fields are written by the `verifierVersion` thread and read by
   * `afficherVersionEtMiseAJour` and `mousePressed`.
   */
  String derniereVersion = "";
  boolean miseAJourDisponible = false;

  /**
   * Parallel lists: index i of `pseudos` and index i of `ids` describe the same entry. `charger`
   * replaces both together while holding the lock on `pseudos`.
   */
  ArrayList<String> pseudos = new ArrayList<String>();
  ArrayList<Integer> ids = new ArrayList<Integer>();

  String nouveauPseudo = "";
  String recherche = "";
  boolean rechercheActive = false;

  /**
   * Index of the first visible row within the filtered results. Six rows of 45 px are drawn at y =
   * 240, 285, …, 465.
   */
  int scrollListe = 0;
  int hauteurLigne = 45;
  int lignesVisibles = 6;

  boolean afficherInput = false;
  /**
   * Timestamp from `millis()` of the last list reload. `draw` reloads once 5000 ms have passed
   * since then.
   */
  int derniereActualisation = 0;
  int intervalleActualisation = 5000;

  String motDePasse = "";
  String nomUtilisateur = "";
  String compteConnecte = "";
  String roleCompte = "";
  /**
   * Holds only the "JSESSIONID=…" pair. When it is empty, `charger` does nothing.
   */
  String cookieSession = "";
  boolean resterConnecte = false;
  /**
   * Volatile because the restore thread clears it while `draw` and the input handlers read it to
   * lock the login form.
   */
  volatile boolean restaurationEnCours = false;
  String messageRestauration = "";
  /**
   * Remember-me token currently stored encrypted on disk. Logout, or a login without the option,
   * erases it locally and revokes it on the server.
   */
  String jetonPersistant = "";
  /**
   * API base taken from the system property `intlist.api`, so it can be overridden at launch with
   * -Dintlist.api=…
   */
  final String URL_API = System.getProperty("intlist.api", "https://api.app.example");
  /**
   * 0 = username field, 1 = password field. Tab flips it with 1 - value.
   */
  int champConnexion = 0;
  volatile boolean connexionEnCours = false;
  String erreurReseau = "";

  // Création de compte depuis l'application.
  boolean modeInscription = false;
  String inscriptionNom = "";
  String inscriptionMdp = "";
  String inscriptionConfirmation = "";
  int champInscription = 0; // 0=nom, 1=mot de passe, 2=confirmation
  volatile boolean inscriptionEnCours = false;
  String messageInscription = "";
  boolean inscriptionReussie = false;

  // Administration des comptes
  boolean pageAdministration = false;
  volatile boolean adminChargement = false;
  volatile boolean adminModification = false;
  /**
   * Guarded by its own monitor: the download thread swaps its contents, and readers copy it under
   * the lock before iterating.
   */
  ArrayList<JSONObject> adminUtilisateurs = new ArrayList<JSONObject>();
  int adminDefilement = 0;
  String adminMessage = "";
  String adminErreur = "";
  long adminDernierChargement = 0;
  /**
   * `thread()` calls a method with no arguments, so `modifierCompteAdmin` passes the target id,
   * field and new value to `envoyerModificationAdmin` through these three fields.
   */
  long adminActionId = -1;
  String adminActionType = "";
  String adminActionValeur = "";

  boolean connecte = false;
  String erreurConnexion = "";
  volatile boolean partieEnCours = false;
  volatile boolean verificationLoL = false;
  /**
   * Names from the live player list that matched the user's list. They are guarded by the list's
   * own monitor, because the polling thread replaces them while `draw` reads them.
   */
  ArrayList<String> intersDetectes = new ArrayList<String>();
  /**
   * Polls the local game endpoint every 5000 ms. The poll starts only while logged in and outside
   * the admin page.
   */
  int derniereVerificationLoL = 0;
  int intervalleVerificationLoL = 5000;

/**
 * Processing requires `size()` to be called in `settings()` when the sketch runs outside its own
 * editor.
 */
public void settings() {
size(900, 600);
}

/**
 * The flag is raised before the thread starts, so the very first frames already show
 * "Reconnexion..." and `validerConnexion` refuses a manual login that could race the restore.
 */
public void setup() {
thread("verifierVersion");
restaurationEnCours = true;
thread("restaurerConnexionAuDemarrage");
}

/**
 * The checks run in a fixed order. Logged-out users see the sign-in or sign-up screen; the admin
 * page shows only for the ADMIN role; then the game poll is scheduled; a detected game replaces
 * the list screen. Each early branch still draws the version footer.
 */
public void draw() {

background(30);

if (!connecte) {
if (modeInscription) dessinerInscription();
else dessinerConnexion();
afficherVersionEtMiseAJour();
return;
}

if (pageAdministration && "ADMIN".equals(roleCompte)) {
dessinerAdministration();
afficherVersionEtMiseAJour();
return;
}

// The busy flag is set here, before the thread starts, and cleared in the thread's finally, so at
// most one poll runs at a time even when curl is slow.
if (millis() - derniereVerificationLoL >= intervalleVerificationLoL && !verificationLoL) {
derniereVerificationLoL = millis();
verificationLoL = true;
thread("verifierPartieLoL");
}

if (partieEnCours) {
dessinerModePartie();
afficherVersionEtMiseAJour();
return;
}

// Barre de session et de déconnexion
fill(165);
textSize(13);
textAlign(RIGHT);
text("Connecté : " + compteConnecte + " (" + roleCompte + ")", 750, 35);
textAlign(LEFT);
fill(95, 95, 105);
rect(755, 43, 120, 32, 6);
fill(255);
textSize(12);
text("Déconnexion", 768, 63);
if ("ADMIN".equals(roleCompte)) {
fill(65, 112, 190);
rect(755, 82, 120, 31, 6);
fill(255);
textSize(12);
text("Administration", 767, 102);
}

fill(255);
textSize(32);
text("INT LIST", 40, 60);

fill(50);
rect(40, 130, 550, 45, 8);

textSize(16);

if (recherche.length() == 0) {
fill(150);
text("Rechercher un inter...", 55, 158);
} else {
fill(255);
text(recherche, 55, 158);
}

fill(70, 130, 220);
rect(610, 130, 180, 45, 8);

fill(255);
textSize(16);
text("+ Ajouter", 655, 158);

fill(45);
rect(40, 200, 750, 300, 8);

// The filter is recomputed each frame, and the scroll is clamped right away so a narrowing search
// cannot leave `scrollListe` past the end.
ArrayList<Integer> indicesFiltres = getIndicesFiltres();
limiterScroll(indicesFiltres.size());

// Example: 10 matches with `scrollListe` 4 gives `finVisible` 10, so filtered positions 4 to 9 are
// drawn on screen rows 0 to 5.
int finVisible = min(scrollListe + lignesVisibles, indicesFiltres.size());

for (int position = scrollListe; position < finVisible; position++) {

// `i` is the index in the full `pseudos` list, not the filtered position, so the name and the
// delete target stay matched while a search is active.
int i = indicesFiltres.get(position);
int ligneVisible = position - scrollListe;
int y = 240 + ligneVisible * hauteurLigne;

fill(255);
textSize(18);
text(pseudos.get(i), 60, y);

fill(180, 60, 60);
rect(700, y - 22, 50, 30, 5);

fill(255);
textSize(16);
text("X", 718, y);
}

// The range counter appears only when there are more matches than rows, for example "5-10 / 10".
if (indicesFiltres.size() > lignesVisibles) {
fill(120);
textSize(12);
text((scrollListe + 1) + "-" + finVisible + " / " + indicesFiltres.size(), 650, 490);
}

// The reload runs on the drawing thread. The timestamp is taken after `charger` returns, so the
// interval counts from the end of the reload.
if (millis() - derniereActualisation >= intervalleActualisation) {
charger();
derniereActualisation = millis();
}

// The add dialog is drawn last so its translucent overlay covers the whole list screen.
if (afficherInput) {

fill(0, 180);
rect(0, 0, width, height);

fill(50);
rect(200, 220, 500, 160, 10);

fill(255);
textSize(22);
text("Ajouter un pseudo", 250, 260);

fill(30);
rect(250, 280, 400, 45, 5);

fill(255);
textSize(18);
text(nouveauPseudo, 265, 310);

fill(180);
textSize(14);
text("Entrée pour ajouter", 250, 350);
}

afficherVersionEtMiseAJour();
}

/**
 * Draws the account table: a header row, then up to 7 rows of 49 px starting at y=158.
 * `clicAdministration` hit-tests against exactly these positions.
 */
public void dessinerAdministration() {
textAlign(LEFT);
fill(255); textSize(29); text("Administration", 38, 56);
fill(165); textSize(13); text("Gestion des comptes utilisateurs", 40, 81);
fill(65,112,190); rect(595,35,125,36,6); fill(255); textSize(13); text("Actualiser",622,58);
fill(85); rect(740,35,125,36,6); fill(255); text("Retour",780,58);
fill(46); rect(35,105,830,415,9);
fill(70); rect(35,105,830,47,8);
fill(230); textSize(13); text("ID",51,134);text("Utilisateur",105,134);text("Rôle",290,134);text("Statut",390,134);text("Inscription",490,134);text("Actions",668,134);
ArrayList<JSONObject> copie;
// A copy is taken under the lock because `telechargerAdministration` may replace the list from its
// thread during the frame.
synchronized(adminUtilisateurs){copie = new ArrayList<JSONObject>(adminUtilisateurs);}
// Keeps the first row index between 0 and size-7. Example: 10 accounts allow a scroll of 0 to 3; 5
// accounts allow only 0.
adminDefilement = constrain(adminDefilement,0,max(0,copie.size()-7));
int fin = min(copie.size(),adminDefilement+7);
// Missing fields fall back to id -1, "?", USER, disabled and an empty date. Names longer than 20
// characters are cut to 19 plus "…", and the date keeps its first 10 characters. The logged-in
// user's own row gets grey (85) buttons, because clicks on it are refused.
for(int i=adminDefilement;i<fin;i++){JSONObject u=copie.get(i);int y=158+(i-adminDefilement)*49;if((i-adminDefilement)%2==0){fill(53);rect(41,y,818,47);}long id=u.getLong("id",-1);String nom=u.getString("username","?");String role=u.getString("role","USER");boolean actif=u.getBoolean("enabled",false);String date=u.getString("createdAt","");if(date.length()>=10)date=date.substring(0,10);fill(230);textSize(13);text(""+id,51,y+28);text(nom.length()>20?nom.substring(0,19)+"…":nom,105,y+28);text(role,290,y+28);fill(actif?color(95,205,125):color(235,105,105));text(actif?"Actif":"Inactif",390,y+28);fill(200);text(date,490,y+28);boolean soi=nom.equals(compteConnecte);fill(soi?85:(actif?color(165,75,75):color(55,140,95)));rect(653,y+8,89,31,5);fill(255);textSize(11);text(actif?"Désactiver":"Activer",663,y+28);fill(soi?85:color(65,112,190));rect(751,y+8,98,31,5);fill(255);text(role.equals("ADMIN")?"→ USER":"→ ADMIN",766,y+28);}
// When both an error and a success message are set, only the error is shown.
fill(165); textSize(12); text(copie.size()+" compte(s)  •  Molette pour défiler",42,542);if(adminChargement)text("Chargement...",380,542);if(adminModification)text("Modification...",380,542);if(!adminErreur.isEmpty()){fill(240,105,105);text(adminErreur,42,565);}else if(!adminMessage.isEmpty()){fill(120,210,145);text(adminMessage,42,565);}
}

/**
 * Return and Refresh work at any time. Row buttons are ignored while a load or change is running.
 * Hit areas mirror `dessinerAdministration`: the enable button flips the current `enabled` value,
 * the role button swaps ADMIN and USER, and the user's own account is rejected with a message.
 */
public void clicAdministration(){if(mouseY>=35&&mouseY<=71){if(mouseX>=740&&mouseX<=865){pageAdministration=false;return;}if(mouseX>=595&&mouseX<=720){chargerAdministration();return;}}if(adminChargement||adminModification)return;ArrayList<JSONObject> copie;synchronized(adminUtilisateurs){copie=new ArrayList<JSONObject>(adminUtilisateurs);}for(int i=adminDefilement;i<min(copie.size(),adminDefilement+7);i++){int y=158+(i-adminDefilement)*49;if(mouseY>=y+8&&mouseY<=y+39){JSONObject u=copie.get(i);String nom=u.getString("username","");if(nom.equals(compteConnecte)){adminErreur="Tu ne peux pas modifier ton propre compte.";return;}long id=u.getLong("id",-1);if(mouseX>=653&&mouseX<=742){modifierCompteAdmin(id,"enabled",u.getBoolean("enabled",false)?"false":"true");return;}if(mouseX>=751&&mouseX<=849){modifierCompteAdmin(id,"role",u.getString("role","USER").equals("ADMIN")?"USER":"ADMIN");return;}}}}

/**
 * Does nothing during another admin request or for non-ADMIN roles. It clears the old error before
 * starting `telechargerAdministration`, so a stale error is not shown over fresh data.
 */
public void chargerAdministration(){if(adminChargement||adminModification||!"ADMIN".equals(roleCompte))return;adminChargement=true;adminErreur="";thread("telechargerAdministration");}

/**
 * GET /admin/users with the session cookie and 5 s timeouts. A non-200 status becomes an "HTTP n"
 * error shown in `adminErreur`. The parsed array replaces the list in one locked step, and the
 * busy flag is cleared in finally on every path.
 */
public void telechargerAdministration(){HttpURLConnection c=null;try{c=(HttpURLConnection)new URL(URL_API+"/admin/users").openConnection();c.setRequestMethod("GET");c.setRequestProperty("Cookie",cookieSession);c.setConnectTimeout(5000);c.setReadTimeout(5000);int status=c.getResponseCode();if(status!=200)throw new IOException("HTTP "+status);BufferedReader r=new BufferedReader(new InputStreamReader(c.getInputStream(),StandardCharsets.UTF_8));StringBuilder b=new StringBuilder();String ligne;while((ligne=r.readLine())!=null)b.append(ligne);r.close();JSONArray data=parseJSONArray(b.toString());if(data==null)throw new IOException("Liste invalide");ArrayList<JSONObject> utilisateurs=new ArrayList<JSONObject>();for(int i=0;i<data.size();i++)utilisateurs.add(data.getJSONObject(i));synchronized(adminUtilisateurs){adminUtilisateurs.clear();adminUtilisateurs.addAll(utilisateurs);}adminMessage="Liste actualisée.";}catch(Exception e){adminErreur="Impossible de charger les comptes ("+e.getMessage()+").";}finally{if(c!=null)c.disconnect();adminChargement=false;}}

/**
 * Same guards as `chargerAdministration`. Both messages are cleared so the result of this change
 * is the only one shown.
 */
public void modifierCompteAdmin(long id,String type,String valeur){if(adminModification||adminChargement||!"ADMIN".equals(roleCompte))return;adminActionId=id;adminActionType=type;adminActionValeur=valeur;adminModification=true;adminErreur="";adminMessage="";thread("envoyerModificationAdmin");}

/**
 * PATCH to /admin/users/{id}/{role|enabled} with a body of {"role":…} or {"enabled":true|false}.
 * `HttpClient` sends the PATCH because `HttpURLConnection.setRequestMethod` rejects that verb. The
 * finally clears `adminModification` before calling `chargerAdministration`, which would otherwise
 * refuse, and reloads only when no error was recorded.
 */
public void envoyerModificationAdmin(){try{String route="/admin/users/"+adminActionId+"/"+adminActionType;JSONObject body=new JSONObject();if("role".equals(adminActionType))body.setString("role",adminActionValeur);else body.setBoolean("enabled","true".equals(adminActionValeur));ProtectionCsrf csrf=obtenirCsrf(cookieSession);HttpClient client=HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();HttpRequest request=HttpRequest.newBuilder().uri(URI.create(URL_API+route)).timeout(Duration.ofSeconds(5)).header("Content-Type","application/json; charset=UTF-8").header("Cookie",csrf.cookie).header("X-CSRF-TOKEN",csrf.token).method("PATCH",HttpRequest.BodyPublishers.ofString(body.toString(),StandardCharsets.UTF_8)).build();HttpResponse<String> response=client.send(request,HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));int status=response.statusCode();if(status<200||status>=300)throw new IOException("HTTP "+status);adminMessage="Compte modifié avec succès.";}catch(Exception e){adminErreur="Modification impossible ("+e.getMessage()+").";}finally{adminModification=false;if(adminErreur.isEmpty())chargerAdministration();}}
/**
 * Draws the version in the bottom-right corner and, when an update is known, a 265×40 banner at
 * (610,535). `mousePressed` treats that same rectangle as a link.
 */
public void afficherVersionEtMiseAJour() {

fill(120);
textSize(12);
textAlign(RIGHT);

text("v" + VERSION_APP, width - 15, height - 12);

textAlign(LEFT);

if (miseAJourDisponible) {

fill(70, 130, 220);
rect(610, 535, 265, 40, 8);

fill(255);
textSize(14);
textAlign(CENTER);
// Falls back to a generic word when the server's version string is empty.
String versionTexte = derniereVersion.length() > 0
                    ? derniereVersion
                    : "disponible";
text("Mise à jour " + versionTexte + " disponible", 742, 560);

textAlign(LEFT);
}
}

/**
 * The password shows as one bullet per character. The login button turns grey and changes its
 * label during either a manual login or a session restore.
 */
public void dessinerConnexion() {
textAlign(CENTER);
fill(255); textSize(36); text("INT LIST", width/2, 120);
fill(180); textSize(17); text("Connexion à ton compte", width/2, 160);

fill(champConnexion == 0 ? 67 : 50); rect(250, 205, 400, 48, 8);
fill(nomUtilisateur.isEmpty() ? 130 : 255); textAlign(LEFT); textSize(19);
text(nomUtilisateur.isEmpty() ? "Nom d'utilisateur" : nomUtilisateur, 268, 236);

fill(champConnexion == 1 ? 67 : 50); rect(250, 268, 400, 48, 8);
String masque = "";
for (int i = 0; i < motDePasse.length(); i++) masque += "•";
fill(motDePasse.isEmpty() ? 130 : 255);
text(motDePasse.isEmpty() ? "Mot de passe" : masque, 268, 299);

fill(resterConnecte ? color(70,130,220) : color(58)); rect(305, 330, 19, 19, 4);
if (resterConnecte) { fill(255); textSize(16); text("✓", 308, 345); }
fill(210); textAlign(LEFT); textSize(15); text("Rester connecté (30 jours)", 335, 346);

fill(connexionEnCours || restaurationEnCours ? 85 : color(70,130,220)); rect(325, 372, 250, 50, 8);
fill(255); textAlign(CENTER); textSize(18);
text(restaurationEnCours ? "Reconnexion..." : (connexionEnCours ? "Connexion..." : "Se connecter"), width/2, 404);

fill(115,170,245); textSize(15); text("Pas encore de compte ? S'inscrire", width/2, 456);

if (!erreurConnexion.isEmpty()) {
// Green only for the success text that `effectuerInscription` places in `erreurConnexion` after a
// created account; all other messages are red.
fill(erreurConnexion.startsWith("Compte créé") ? color(95,205,125) : color(235,90,90));
textSize(14); text(erreurConnexion, width/2, 503);
}

fill(130); textSize(13);
text("Tab : changer de champ  •  Entrée : connexion", width/2, 525);
textAlign(LEFT);
}

// Écran de création de compte (rôle USER).
public void dessinerInscription() {
textAlign(CENTER);
fill(255); textSize(34); text("CRÉER UN COMPTE", width/2, 95);
fill(170); textSize(15); text("Inscription libre • compte USER", width/2, 123);

// The three fields sit at y = 155, 231 and 307. Fields 1 and 2 are masked with bullets, and an
// empty field shows its label as a placeholder.
String[] valeurs = {inscriptionNom, inscriptionMdp, inscriptionConfirmation};
String[] labels = {"Nom d'utilisateur (3 à 20 caractères)", "Mot de passe (12 caractères minimum)", "Confirmer le mot de passe"};
for (int i = 0; i < 3; i++) {
  int y = 155 + i * 76;
  fill(champInscription == i ? 67 : 50); rect(250, y, 400, 48, 8);
  String contenu = valeurs[i];
  if (i > 0) {
    String cache = "";
    for (int j = 0; j < contenu.length(); j++) cache += "•";
    contenu = cache;
  }
  fill(valeurs[i].isEmpty() ? 130 : 255); textAlign(LEFT); textSize(16);
  text(valeurs[i].isEmpty() ? labels[i] : contenu, 265, y + 31);
}

fill(inscriptionEnCours ? 85 : color(70,130,220)); rect(325, 400, 250, 48, 8);
fill(255); textAlign(CENTER); textSize(17);
text(inscriptionEnCours ? "Création..." : "Créer mon compte", width/2, 430);

fill(115,170,245); textSize(15); text("Retour à la connexion", width/2, 485);
if (!messageInscription.isEmpty()) {
  fill(inscriptionReussie ? color(95,205,125) : color(235,90,90));
  textSize(14); text(messageInscription, width/2, 525);
}
fill(130); textSize(12); text("Tab : changer de champ  •  Entrée : créer le compte", width/2, 565);
textAlign(LEFT);
}

/**
 * The checks run in order and stop at the first failure. The trimmed name must match 3 to 20
 * letters, digits or underscores, so "ab" fails here. The password must be 12 to 128 characters,
 * and the confirmation must equal it. Only then is the busy flag set and the request started.
 */
public void validerInscription() {
if (inscriptionEnCours) return;
inscriptionReussie = false;
String nom = inscriptionNom.trim();
if (!nom.matches("[a-zA-Z0-9_]{3,20}")) {
messageInscription = "Identifiant : 3 à 20 caractères (lettres, chiffres, _).";
return;
}
if (inscriptionMdp.length() < 12 || inscriptionMdp.length() > 128) {
messageInscription = "Mot de passe : entre 12 et 128 caractères.";
return;
}
if (!inscriptionMdp.equals(inscriptionConfirmation)) {
messageInscription = "Les mots de passe ne correspondent pas.";
return;
}
inscriptionEnCours = true;
messageInscription = "";
thread("effectuerInscription");
}

/**
 * Cookie header value and X-CSRF-TOKEN value that must be sent together: the token belongs to the
 * session named by the cookie.
 */
class ProtectionCsrf {
String cookie;
String token;
ProtectionCsrf(String cookie, String token) {
this.cookie = cookie;
this.token = token;
}
}

// Parcourt les en-têtes Set-Cookie à la recherche de JSESSIONID.
public String extraireCookie(HttpURLConnection c) {
// Header index 0 is the status line, whose key is null, so the scan starts at 1 and stops when
// both key and value are null. It returns the first JSESSIONID pair among all Set-Cookie headers,
// or "" if none.
for (int i = 1; ; i++) {
String key = c.getHeaderFieldKey(i);
String value = c.getHeaderField(i);
if (key == null && value == null) return "";
if (key != null && key.equalsIgnoreCase("Set-Cookie") && value != null) {
for (String partie : value.split(";")) if (partie.trim().startsWith("JSESSIONID=")) return partie.trim();
}
}
}

/**
 * GET /auth/csrf, sending the given cookie if there is one. The body must be a JSON object with
 * "token". A session cookie set by the response wins; otherwise the passed cookie is kept. If
 * neither exists the method throws, so an empty cookie succeeds only when the server opens a new
 * session.
 */
public ProtectionCsrf obtenirCsrf(String cookie) throws Exception {
HttpURLConnection c = null;
try {
c = (HttpURLConnection) new URL(URL_API + "/auth/csrf").openConnection();
c.setRequestMethod("GET");
if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
c.setConnectTimeout(5000); c.setReadTimeout(5000);
int status = c.getResponseCode();
if (status != 200) throw new IOException("CSRF HTTP " + status);
StringBuilder sb = new StringBuilder();
BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
String line;
while ((line = reader.readLine()) != null) sb.append(line);
reader.close();
JSONObject data = parseJSONObject(sb.toString());
if (data == null) throw new IOException("Réponse CSRF invalide");
String session = extraireCookie(c);
if (session.isEmpty()) session = cookie == null ? "" : cookie;
if (session.isEmpty()) throw new IOException("Session CSRF manquante");
return new ProtectionCsrf(session, data.getString("token"));
} finally { if (c != null) c.disconnect(); }
}

// POST /auth/register avec protection CSRF.
public void effectuerInscription() {
HttpURLConnection c = null;
try {
c = (HttpURLConnection) new URL(URL_API + "/auth/register").openConnection();
// `openConnection` does not connect yet, so the CSRF round trip can run before this request's
// method and headers are set.
ProtectionCsrf csrf = obtenirCsrf("");
c.setRequestMethod("POST");
c.setRequestProperty("Cookie", csrf.cookie);
c.setRequestProperty("X-CSRF-TOKEN", csrf.token);
c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
c.setConnectTimeout(5000); c.setReadTimeout(5000); c.setDoOutput(true);
JSONObject demande = new JSONObject();
demande.setString("username", inscriptionNom.trim());
demande.setString("password", inscriptionMdp);
OutputStream sortie = c.getOutputStream();
sortie.write(demande.toString().getBytes("UTF-8"));
sortie.close();
int code = c.getResponseCode();
// Only 201 counts as success. The form is reset, the name is carried over to the login screen, and
// focus moves to the password field.
if (code == 201) {
inscriptionReussie = true;
nomUtilisateur = inscriptionNom.trim();
inscriptionMdp = ""; inscriptionConfirmation = ""; inscriptionNom = "";
modeInscription = false; champConnexion = 1;
erreurConnexion = "Compte créé ! Connecte-toi avec ton mot de passe.";
messageInscription = "";
} else {
String message = "Erreur lors de l'inscription (HTTP " + code + ").";
// If the error body parses as JSON, its "error" field replaces the generic HTTP message.
InputStream flux = c.getErrorStream();
if (flux != null) {
BufferedReader lecteur = new BufferedReader(new InputStreamReader(flux, "UTF-8"));
StringBuilder json = new StringBuilder();
String ligne;
while ((ligne = lecteur.readLine()) != null) json.append(ligne);
lecteur.close();
JSONObject reponse = parseJSONObject(json.toString());
if (reponse != null) message = reponse.getString("error", message);
}
messageInscription = message;
}
} catch (Exception e) {
// Any exception, including a CSRF failure, gives the same user message; the detail is only
// printed.
messageInscription = "Serveur indisponible. Réessaie plus tard.";
println("Erreur inscription : " + e.getMessage());
} finally { if (c != null) c.disconnect(); inscriptionEnCours = false; }
}

/**
 * Refuses while a login or a restore is running, and refuses an empty password or a blank name,
 * before any network call.
 */
public void validerConnexion() {
if (connexionEnCours || restaurationEnCours) return;
if (nomUtilisateur.trim().isEmpty() || motDePasse.isEmpty()) {
erreurConnexion = "Renseigne ton identifiant et ton mot de passe.";
return;
}
connexionEnCours = true; erreurConnexion=""; thread("effectuerConnexion");
}

/**
 * Sends a CSRF-protected POST /auth/login with the credentials. It then keeps the new session
 * cookie and reads the profile for the displayed name and role. Finally it creates or removes the
 * remember-me token, and only then marks the user connected.
 */
public void effectuerConnexion() {
HttpURLConnection connexion=null;
try{ connexion=(HttpURLConnection)new URL(URL_API+"/auth/login").openConnection();
ProtectionCsrf csrf = obtenirCsrf("");
connexion.setRequestMethod("POST"); connexion.setRequestProperty("Cookie", csrf.cookie);
connexion.setRequestProperty("X-CSRF-TOKEN", csrf.token);
connexion.setRequestProperty("Content-Type","application/json; charset=UTF-8");
connexion.setConnectTimeout(5000); connexion.setReadTimeout(5000); connexion.setDoOutput(true);
JSONObject identifiants=new JSONObject(); identifiants.setString("username",nomUtilisateur.trim());
identifiants.setString("password",motDePasse); OutputStream sortie=connexion.getOutputStream();
sortie.write(identifiants.toString().getBytes("UTF-8")); sortie.close(); int code=connexion.getResponseCode();
// 401 covers wrong credentials and disabled accounts, and 429 means too many attempts. Every
// failure returns before any session state is stored.
if(code!=200){ erreurConnexion=code==401?"Identifiants incorrects ou compte désactivé.":code==429?"Trop de tentatives. Réessaie dans 15 minutes.":"Erreur serveur ("+code+")."; return; }
// `getHeaderField("Set-Cookie")` returns only the last Set-Cookie header, so the JSESSIONID pair
// must be in that header.
String setCookie=connexion.getHeaderField("Set-Cookie"); if(setCookie==null||!setCookie.contains("JSESSIONID=")){erreurConnexion="Le serveur n'a pas fourni de session."; return;} String sessionCookie=""; for(String partie:setCookie.split(";")) if(partie.trim().startsWith("JSESSIONID=")) sessionCookie=partie.trim(); if(sessionCookie.isEmpty()){erreurConnexion="Cookie de session manquant."; return;} cookieSession=sessionCookie;
BufferedReader lecteur=new BufferedReader(new InputStreamReader(connexion.getInputStream(),"UTF-8")); StringBuilder reponse=new StringBuilder(); String ligne; while((ligne=lecteur.readLine())!=null) reponse.append(ligne); lecteur.close();
// The profile's username and role are preferred, with the typed name and USER as fallbacks. The
// password is cleared once the login has succeeded.
JSONObject profil=parseJSONObject(reponse.toString()); compteConnecte=profil.getString("username",nomUtilisateur.trim()); roleCompte=profil.getString("role","USER"); motDePasse = "";
// POST /auth/remember returns a token, which is kept only if the encrypted write succeeds.
// Otherwise the option is turned off and any issued token is revoked, so no unusable token stays
// valid on the server.
if (resterConnecte) {
try {
JSONObject souvenir = requeteJson("/auth/remember", "{}", cookieSession);
String jeton = souvenir.getString("token", "");
if (!jeton.isEmpty() && enregistrerJetonProtege(jeton)) jetonPersistant = jeton;
else {
erreurConnexion = "Connexion OK, mais mémorisation impossible sur Windows.";
resterConnecte = false;
if (!jeton.isEmpty()) revoquerJeton(jeton, cookieSession);
}
} catch (Exception e) { erreurConnexion = "Connexion OK, option Rester connecté indisponible."; resterConnecte = false; }
} else { String ancien = jetonPersistant; jetonPersistant = ""; effacerJetonProtege(); if (!ancien.isEmpty()) revoquerJeton(ancien, cookieSession); }
// `connecte` is set only after cookie, name and role are filled, so `draw` never shows the list
// with a half-built session.
connecte=true; derniereActualisation=millis(); charger();
}catch(Exception e){erreurConnexion="Connexion impossible : vérifie le serveur."; println("Erreur connexion : "+e.getMessage());}
finally{if(connexion!=null)connexion.disconnect(); connexionEnCours=false;}}

/**
 * Local state is wiped at once on the event thread. The old cookie and token go to
 * `envoyerDeconnexion` through two fields, because the server calls run on a separate thread.
 */
public void deconnecter() {
String jetonARevoquer = jetonPersistant;
jetonPersistant = "";
effacerJetonProtege();
resterConnecte = false;
if (!jetonARevoquer.isEmpty()) jetonDeconnexion = jetonARevoquer;
cookieDeconnexion = cookieSession;
cookieSession = "";
connecte = false;
partieEnCours = false;
compteConnecte = "";
roleCompte = "";
pageAdministration = false;
adminUtilisateurs.clear();
motDePasse = "";
rechercheActive = false;
afficherInput = false;
pseudos.clear();
ids.clear();
thread("envoyerDeconnexion");
}

String cookieDeconnexion = "";
String jetonDeconnexion = "";

/**
 * Takes the handed-over values and clears the fields. Nothing is sent without a cookie. The token
 * is revoked first, while the session is still valid, and then POST /auth/logout runs with 3 s
 * timeouts. Reading the response code is what actually sends the request; failures are only
 * printed.
 */
public void envoyerDeconnexion() {
String cookie = cookieDeconnexion;
String token = jetonDeconnexion;
cookieDeconnexion = "";
jetonDeconnexion = "";
if (cookie.isEmpty()) return;
if (!token.isEmpty()) revoquerJeton(token, cookie);
HttpURLConnection c = null;
try {
ProtectionCsrf csrf = obtenirCsrf(cookie);
c = (HttpURLConnection) new URL(URL_API + "/auth/logout").openConnection();
c.setRequestMethod("POST");
c.setRequestProperty("Cookie", csrf.cookie);
c.setRequestProperty("X-CSRF-TOKEN", csrf.token);
c.setConnectTimeout(3000);
c.setReadTimeout(3000);
c.getResponseCode();
} catch (Exception e) {
println("Déconnexion serveur : " + e.getMessage());
} finally {
if (c != null) c.disconnect();
}
}

/**
 * The update banner is checked first, so it works from the login, admin and in-game screens as
 * well.
 */
public void mousePressed() {
if (miseAJourDisponible
&& mouseX >= 610
&& mouseX <= 875
&& mouseY >= 535
&& mouseY <= 575) {
link("https://app.example");
return;
}

if (!connecte) {
  // Page d'inscription.
  if (modeInscription) {
    // Clicking a field focuses it; the rectangles match those drawn by `dessinerInscription`.
    for (int i = 0; i < 3; i++) {
      int y = 155 + i * 76;
      if (mouseX >= 250 && mouseX <= 650 && mouseY >= y && mouseY <= y + 48) champInscription = i;
    }
    if (mouseX >= 325 && mouseX <= 575 && mouseY >= 400 && mouseY <= 448) validerInscription();
    // Leaving the sign-up screen is blocked while a registration is in flight.
    if (mouseX >= 300 && mouseX <= 600 && mouseY >= 465 && mouseY <= 500 && !inscriptionEnCours) {
      modeInscription = false;
      messageInscription = "";
    }
    return;
  }
  if (mouseX >= 250 && mouseX <= 650 && mouseY >= 205 && mouseY <= 253) champConnexion = 0;
  if (mouseX >= 250 && mouseX <= 650 && mouseY >= 268 && mouseY <= 316) champConnexion = 1;
  // The hit area covers both the box and its label, and the option is locked while a login or
  // restore is running.
  if (mouseX >= 300 && mouseX <= 605 && mouseY >= 325 && mouseY <= 357 && !restaurationEnCours && !connexionEnCours) resterConnecte = !resterConnecte;
  if (mouseX >= 325 && mouseX <= 575 && mouseY >= 372 && mouseY <= 422) validerConnexion();
  if (mouseX >= 290 && mouseX <= 610 && mouseY >= 438 && mouseY <= 474) { modeInscription = true; champInscription = 0; erreurConnexion = ""; }
  return;
}

// The admin page takes every click, so the list controls below cannot fire behind it.
if (pageAdministration) { clicAdministration(); return; }
if (mouseX >= 755 && mouseX <= 875 && mouseY >= 43 && mouseY <= 75) { deconnecter(); return; }
if ("ADMIN".equals(roleCompte) && mouseX >= 755 && mouseX <= 875 && mouseY >= 82 && mouseY <= 113) {
pageAdministration = true; adminDefilement = 0; chargerAdministration(); return;
}
// The list screen is hidden during a game, so its buttons are ignored.
if (partieEnCours) return;

if (miseAJourDisponible
&& mouseX >= 610
&& mouseX <= 875
&& mouseY >= 535
&& mouseY <= 575) {
link("https://app.example");
return;
}

// Champ recherche
if (mouseX >= 40 && mouseX <= 590
    && mouseY >= 130 && mouseY <= 175) {

rechercheActive = true;
afficherInput = false;
return;
}

// A click anywhere outside the search box takes focus away from it.
rechercheActive = false;

// Bouton ajouter
if (mouseX >= 610 && mouseX <= 790
    && mouseY >= 130 && mouseY <= 175) {

afficherInput = true;
rechercheActive = false;
return;
}

// Repeats the row layout from `draw`, so the delete buttons hit here are the ones drawn: x from
// 700 to 750, y from y-22 to y+8.
ArrayList<Integer> indicesFiltres = getIndicesFiltres();

int finVisible = min(
                 scrollListe + lignesVisibles,
                 indicesFiltres.size()
                  );

for (int position = scrollListe; position < finVisible; position++) {

int i = indicesFiltres.get(position);
int ligneVisible = position - scrollListe;
int y = 240 + ligneVisible * hauteurLigne;

if (mouseX >= 700 && mouseX <= 750
    && mouseY >= y - 22 && mouseY <= y + 8) {

// `ids.get(i)` uses the full-list index. The delete call and the following reload both run on the
// event thread, and `break` stops after one hit.
supprimerPseudoServeur(ids.get(i));
break;
  }
}
}

public void keyPressed() {

if (!connecte) {
  if (modeInscription) {
    // Tab cycles the fields 0 → 1 → 2 → 0.
    if (key == TAB) { champInscription = (champInscription + 1) % 3; return; }
    if (key == ENTER || key == RETURN) { validerInscription(); return; }
    // Setting `key` to 0 stops Processing's default action for ESC, which would close the sketch.
    if (key == ESC) { if (!inscriptionEnCours) modeInscription = false; key = 0; return; }
    if (inscriptionEnCours) return;
    // The focused field is edited as a copy and written back below. Codes 22, 3 and 1 are the
    // control characters that Ctrl+V, Ctrl+C and Ctrl+A produce.
    String valeur = champInscription == 0 ? inscriptionNom : (champInscription == 1 ? inscriptionMdp : inscriptionConfirmation);
    boolean ctrlInscription = keyEvent != null && keyEvent.isControlDown();
    // Pasted text has its line breaks removed so the field stays on one line.
    if ((ctrlInscription && (key == 'v' || key == 'V')) || key == 22) valeur += lirePressePapier().replace("\r","").replace("\n","");
    else if (key == BACKSPACE) { if (!valeur.isEmpty()) valeur = valeur.substring(0, valeur.length() - 1); }
    else if (!ctrlInscription && key != CODED && key >= 32 && key != DELETE) valeur += key;
    if (champInscription == 0) inscriptionNom = valeur;
    else if (champInscription == 1) inscriptionMdp = valeur;
    else inscriptionConfirmation = valeur;
    // Any edit clears the previous validation or server message.
    messageInscription = "";
    return;
  }
  if (key == TAB) { champConnexion = 1 - champConnexion; return; }
  if (key == ENTER || key == RETURN) { validerConnexion(); return; }
  // Enter is still handled before this check, but `validerConnexion` refuses by itself while busy.
  if (connexionEnCours || restaurationEnCours) return;
  if (key == BACKSPACE) {
    if (champConnexion == 0 && !nomUtilisateur.isEmpty()) nomUtilisateur = nomUtilisateur.substring(0, nomUtilisateur.length()-1);
    if (champConnexion == 1 && !motDePasse.isEmpty()) motDePasse = motDePasse.substring(0, motDePasse.length()-1);
    return;
  }
  boolean ctrlConnexion = keyEvent != null && keyEvent.isControlDown();
  if (ctrlConnexion && (key == 'v' || key == 'V')) {
    String texte = lirePressePapier().replace("\r", "").replace("\n", "");
    if (champConnexion == 0) nomUtilisateur += texte; else motDePasse += texte;
    return;
  }
  // Ctrl combinations and raw copy or select-all codes are dropped, and so are coded, control and
  // Delete keys. Only printable characters reach the fields.
  if (ctrlConnexion || key == 22 || key == 3 || key == 1) return;
  if (key == CODED || key < 32 || key == DELETE) return;
  if (champConnexion == 0) nomUtilisateur += key; else motDePasse += key;
  erreurConnexion = "";
  return;
}

// The admin page uses only ESC, which returns to the list without closing the sketch.
if (pageAdministration) {
if (key == ESC) { pageAdministration = false; key = 0; }
return;
}

if (partieEnCours) return;

// Paste, copy and select-all are recognised both as Ctrl+letter and as the raw control codes some
// platforms send instead.
boolean ctrl = keyEvent != null && keyEvent.isControlDown();
boolean coller =
(ctrl && (key == 'v' || key == 'V'))
|| key == 22;

boolean copier =
(ctrl && (key == 'c' || key == 'C'))
|| key == 3;

boolean toutSelectionner =
(ctrl && (key == 'a' || key == 'A'))
|| key == 1;

// CHAMP DE RECHERCHE
if (rechercheActive) {

// Each change to the search text resets the scroll to 0, so new results start at the top.
if (coller) {

String texte = lirePressePapier();

if (texte != null
    && texte.length() > 0) {

texte = texte.replace("\r", "")
                 .replace("\n", "");

recherche += texte;
scrollListe = 0;
}

return;
}

if (copier) {

copierPressePapier(recherche);
return;
}

// Select-all clears the field; nothing is actually highlighted.
if (toutSelectionner) {

recherche = "";
scrollListe = 0;
return;
}

// Backspace and Delete both remove the last character.
if (key == BACKSPACE
    || key == DELETE) {

if (recherche.length() > 0) {

recherche = recherche.substring(
0, recherche.length() - 1);
}

scrollListe = 0;
return;
}

// ESC empties the search and removes focus; `key = 0` keeps the sketch open.
if (key == ESC) {

recherche = "";
rechercheActive = false;
scrollListe = 0;

key = 0;
return;
}

// Any other non-coded key except Enter is appended, so the search applies no character filter.
if (key != CODED
    && key != ENTER
    && key != RETURN) {

recherche += key;
scrollListe = 0;
}

return;
}

// CHAMP D'AJOUT
if (afficherInput) {

if (coller) {

String texte = lirePressePapier();

if (texte != null
    && texte.length() > 0) {

texte = texte.replace("\r", "")
                 .replace("\n", "");

nouveauPseudo += texte;
}

return;
}

if (copier) {

copierPressePapier(nouveauPseudo);
return;
}

if (toutSelectionner) {

nouveauPseudo = "";
return;
}

// A name that trims to empty is ignored and the dialog stays open. Otherwise the name is posted,
// which also reloads the list, before the dialog closes.
if (key == ENTER || key == RETURN) {

String pseudoNettoye =
  nouveauPseudo.trim();

if (pseudoNettoye.length() > 0) {

ajouterPseudoServeur(pseudoNettoye);

nouveauPseudo = "";
afficherInput = false;
}

return;
}

if (key == BACKSPACE
    || key == DELETE) {

if (nouveauPseudo.length() > 0) {

nouveauPseudo =
nouveauPseudo.substring(
0,
nouveauPseudo.length() - 1
);
}

return;
}

if (key == ESC) {

nouveauPseudo = "";
afficherInput = false;

key = 0;
return;
}

// All other non-coded keys, including control characters, are appended to the new name.
if (key != CODED) {

nouveauPseudo += key;
}
}
}

/**
 * GET /pseudos using only the session cookie. A 401 ends the session; another status or any
 * exception leaves the current list as it is. New parallel lists are built from each {id, pseudo}
 * object and swapped in under the lock.
 */
public void charger() { if(!connecte||cookieSession.isEmpty())return; HttpURLConnection connexion=null; try{ connexion=ouvrirRequete(URL_API+"/pseudos","GET"); int code=connexion.getResponseCode(); if(code==401){sessionExpiree();return;} if(code!=200){println("Chargement : HTTP "+code);return;} BufferedReader lecteur=new BufferedReader(new InputStreamReader(connexion.getInputStream(),"UTF-8")); StringBuilder json=new StringBuilder(); String ligne; while((ligne=lecteur.readLine())!=null)json.append(ligne); lecteur.close(); JSONArray donnees=parseJSONArray(json.toString()); if(donnees==null)return; ArrayList<String> nouveauxPseudos=new ArrayList<String>(); ArrayList<Integer> nouveauxIds=new ArrayList<Integer>(); for(int i=0;i<donnees.size();i++){JSONObject objet=donnees.getJSONObject(i); nouveauxIds.add(objet.getInt("id")); nouveauxPseudos.add(objet.getString("pseudo"));} synchronized(pseudos){pseudos.clear(); pseudos.addAll(nouveauxPseudos); ids.clear(); ids.addAll(nouveauxIds);}}catch(Exception e){println("Erreur chargement : "+e.getMessage());}finally{if(connexion!=null)connexion.disconnect();}}

/**
 * A GET sends the plain session cookie. Any other method first calls `obtenirCsrf` and uses the
 * cookie it returns, so every write costs an extra round trip. The connection is returned
 * unconnected with 5 s timeouts.
 */
public HttpURLConnection ouvrirRequete(String adresse,String methode) throws Exception{HttpURLConnection c=(HttpURLConnection)new URL(adresse).openConnection();c.setRequestMethod(methode);if(!"GET".equals(methode)){ProtectionCsrf csrf=obtenirCsrf(cookieSession);c.setRequestProperty("Cookie", csrf.cookie);c.setRequestProperty("X-CSRF-TOKEN", csrf.token);}else{c.setRequestProperty("Cookie", cookieSession);}c.setConnectTimeout(5000);c.setReadTimeout(5000);return c;}

/**
 * Returns to the login screen with a message and clears the list. The remember-me token on disk is
 * left in place.
 */
public void sessionExpiree(){cookieSession="";connecte=false;motDePasse="";erreurConnexion="Session expirée. Reconnecte-toi.";pseudos.clear();ids.clear();}

// POST /pseudos avec le pseudo en texte brut.
public void ajouterPseudoServeur(String pseudo) { HttpURLConnection connexion = null; try { connexion = ouvrirRequete(URL_API+"/pseudos","POST"); connexion.setRequestProperty("Content-Type","text/plain; charset=UTF-8"); connexion.setDoOutput(true); OutputStream sortie=connexion.getOutputStream(); sortie.write(pseudo.getBytes("UTF-8")); sortie.close(); int code=connexion.getResponseCode(); println("POST serveur : "+code); if(code==401){sessionExpiree();return;} if(code!=200&&code!=201)println("Ajout refusé : "+code); charger(); } catch(Exception e){println("Erreur ajout : "+e.getMessage());} finally{if(connexion!=null)connexion.disconnect();}}

/**
 * DELETE /pseudos/{id}. 200 and 204 count as accepted. The list is reloaded even after a refusal,
 * so it shows the server's actual state.
 */
public void supprimerPseudoServeur(int id) { HttpURLConnection connexion=null; try{connexion=ouvrirRequete(URL_API+"/pseudos/"+id,"DELETE"); int code=connexion.getResponseCode(); println("DELETE serveur : "+code); if(code==401){sessionExpiree();return;} if(code!=200&&code!=204)println("Suppression refusée : "+code); charger();}catch(Exception e){println("Erreur suppression : "+e.getMessage());}finally{if(connexion!=null)connexion.disconnect();}}

/**
 * Runs curl against a local game client's live player list on port 2999, with a 2 s connect limit,
 * 3 s in total and silent output. A non-zero exit, empty output or a body that is not an array
 * means no game. Names match when equal after trimming, ignoring case, and each player is added at
 * most once.
 */
public void verifierPartieLoL() {
  try {
    Process processus = new ProcessBuilder(
      "curl.exe",
      "-k",
      "--connect-timeout", "2",
      "--max-time", "3",
      "-s",
      "https://127.0.0.1:2999/liveclientdata/playerlist"
    ).start();
    BufferedReader lecteur = new BufferedReader(new InputStreamReader(processus.getInputStream(), "UTF-8"));
    StringBuilder json = new StringBuilder();
    String ligne;
    while ((ligne = lecteur.readLine()) != null) json.append(ligne);
    lecteur.close();
    processus.waitFor();
    if (processus.exitValue() != 0 || json.length() == 0) {
      partieEnCours = false;
      synchronized(intersDetectes){intersDetectes.clear();}
      return;
    }
    JSONArray joueurs = parseJSONArray(json.toString());
    if (joueurs == null) {
      partieEnCours = false;
      synchronized(intersDetectes){intersDetectes.clear();}
      return;
    }
    ArrayList<String> trouves = new ArrayList<String>();
    // Copied under the lock because charger replaces the list on the draw thread.
    ArrayList<String> listePseudos; synchronized(pseudos){listePseudos = new ArrayList<String>(pseudos);}
    for (int i = 0; i < joueurs.size(); i++) {
      JSONObject joueur = joueurs.getJSONObject(i);
      String riotId = joueur.getString("riotId", "");
      for (String pseudo : listePseudos) {
        if (pseudo.trim().equalsIgnoreCase(riotId.trim())) {
          trouves.add(riotId);
          break;
        }
      }
    }
    synchronized(intersDetectes){intersDetectes.clear();intersDetectes.addAll(trouves);}
    // A game counts as running whenever the endpoint answers with an array, even with no matches;
    // the in-game screen then reports that nobody was found.
    partieEnCours = true;
  } catch (Exception e) {
    partieEnCours = false;
    synchronized(intersDetectes){intersDetectes.clear();}
  } finally {
    // Cleared on every path so `draw` can schedule the next poll.
    verificationLoL = false;
  }
}

/**
 * Shows the matched names in a box of height 85 + 45 per name, capped at 230: one match gives 130,
 * four or more give 230. Names are drawn at y = 260 + 45i.
 */
public void dessinerModePartie() {
  background(22);
  ArrayList<String> copie = new ArrayList<String>();
  synchronized(intersDetectes){copie.addAll(intersDetectes);}
  textAlign(CENTER);
  fill(150); textSize(15);
  text("PARTIE LEAGUE OF LEGENDS DÉTECTÉE", width/2, 85);
  if (copie.size() > 0) {
    fill(210, 65, 65); textSize(42);
    text("INT DÉTECTÉ", width/2, 160);
    fill(45); rect(180, 205, 540, min(230, 85 + copie.size() * 45), 12);
    fill(255); textSize(20);
    for (int i = 0; i < copie.size(); i++) text(copie.get(i), width/2, 260 + i * 45);
    fill(210, 65, 65); textSize(16);
    String compteur = copie.size() == 1
      ? "1 joueur de l'INT LIST est dans la partie"
      : copie.size() + " joueurs de l'INT LIST sont dans la partie";
    text(compteur, width/2, 500);
  } else {
    fill(90, 190, 120); textSize(38);
    text("AUCUN INT DÉTECTÉ", width/2, 190);
    fill(220); textSize(18);
    text("Aucun joueur de l'INT LIST n'est présent dans cette partie.", width/2, 250);
  }
  fill(120); textSize(13);
  text("Détection automatique • retour à INT LIST à la fin de la partie", width/2, 555);
  textAlign(LEFT);
}

/**
 * Returns indices into `pseudos` whose lower-cased text contains the lower-cased search. An empty
 * search matches every entry, because every string contains "".
 */
public ArrayList<Integer> getIndicesFiltres() {

ArrayList<Integer> resultat =
new ArrayList<Integer>();

String filtre = recherche.toLowerCase();

for (int i = 0; i < pseudos.size(); i++) {

String pseudo =
pseudos.get(i).toLowerCase();

if (pseudo.contains(filtre)) {

resultat.add(i);
  }
}

return resultat;
}

/**
 * Example: 10 results with 6 visible rows allow a scroll of 0 to 4; with 6 or fewer results it is
 * forced to 0.
 */
public void limiterScroll(int nombreResultats) {

int maxScroll = max(
                0,
                 nombreResultats - lignesVisibles
                );

scrollListe = constrain(
             scrollListe,
             0,
             maxScroll
            );
}

/**
 * On the admin page the wheel moves by its count, clamped to size-7. On the list it works only
 * over the panel and moves one row per event, whatever the count.
 */
public void mouseWheel(MouseEvent event) {
if(pageAdministration){adminDefilement=constrain(adminDefilement+event.getCount(),0,max(0,adminUtilisateurs.size()-7));return;}

if(!connecte||partieEnCours)return;

if (mouseX < 40
|| mouseX > 790
|| mouseY < 200
|| mouseY > 500) {

return;
}

ArrayList<Integer> indicesFiltres = getIndicesFiltres();

if (event.getCount() > 0) {
scrollListe++;
}

else if (event.getCount() < 0) {
scrollListe--;
}

limiterScroll(indicesFiltres.size());
}

// Lecture et écriture du presse-papier

public String lirePressePapier() {

// Returns "" when the clipboard holds no text or cannot be read, so callers can append the result
// directly.
try {

return (String)
Toolkit.getDefaultToolkit()
.getSystemClipboard()
.getData(DataFlavor.stringFlavor);

}

catch(Exception e) {

println(
"Erreur collage : "
+ e);

return "";
}
}

public void copierPressePapier(String texte) {

try {

// The selection also serves as its own clipboard owner.
StringSelection selection =
  new StringSelection(texte);

Toolkit.getDefaultToolkit()
.getSystemClipboard()
.setContents(selection, selection);

}

catch(Exception e) {

println(
"Erreur copie : "
+ e);
}
}

/**
 * The file is INT-List/remember.dpapi under %APPDATA%, or under the user's home folder when that
 * variable is missing or empty.
 */
public Path fichierJeton(){String appData=System.getenv("APPDATA");if(appData==null||appData.isEmpty())appData=System.getProperty("user.home");return new File(new File(appData,"INT-List"),"remember.dpapi").toPath();}

/**
 * Runs a PowerShell script that reads one Base64 line from stdin, applies DPAPI Protect or
 * Unprotect with CurrentUser scope, and prints the result as Base64. With that scope, only the
 * same Windows user can decrypt the file.
 */
public String protegerWindows(String valeur,boolean chiffrer)throws Exception{
String script=chiffrer
?"$ErrorActionPreference='Stop'; Add-Type -AssemblyName System.Security; $s=[Console]::In.ReadLine(); $b=[Convert]::FromBase64String($s); $r=[Security.Cryptography.ProtectedData]::Protect($b,$null,[Security.Cryptography.DataProtectionScope]::CurrentUser); [Console]::Out.WriteLine([Convert]::ToBase64String($r))"
:"$ErrorActionPreference='Stop'; Add-Type -AssemblyName System.Security; $s=[Console]::In.ReadLine(); $b=[Convert]::FromBase64String($s); $r=[Security.Cryptography.ProtectedData]::Unprotect($b,$null,[Security.Cryptography.DataProtectionScope]::CurrentUser); [Console]::Out.WriteLine([Convert]::ToBase64String($r))";
// `-EncodedCommand` expects Base64 of the script's UTF-16LE bytes, which avoids quoting the script
// on the command line.
String encoded=Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
Process process=new ProcessBuilder("powershell.exe","-NoProfile","-NonInteractive","-EncodedCommand",encoded).start();
try{
// For encryption the token's UTF-8 bytes are sent as Base64; for decryption the stored Base64 text
// is sent as it is. Either way it is a single ASCII line ending in a newline.
byte[] input=((chiffrer?Base64.getEncoder().encodeToString(valeur.getBytes(StandardCharsets.UTF_8)):valeur.trim())+"\n").getBytes(StandardCharsets.US_ASCII);
OutputStream stdin=process.getOutputStream();stdin.write(input);stdin.flush();stdin.close();
BufferedReader stdout=new BufferedReader(new InputStreamReader(process.getInputStream(),StandardCharsets.UTF_8));String result=stdout.readLine();stdout.close();
// Waits up to 12 s. A timeout, a non-zero exit or empty output throws, and the finally kills a
// process that is still running.
if(!process.waitFor(12,TimeUnit.SECONDS)){process.destroyForcibly();throw new Exception("Délai DPAPI dépassé");}
if(process.exitValue()!=0||result==null||result.trim().isEmpty())throw new Exception("DPAPI indisponible");
return chiffrer?result.trim():new String(Base64.getDecoder().decode(result.trim()),StandardCharsets.UTF_8);
}finally{if(process.isAlive())process.destroyForcibly();}
}

/**
 * The token is encrypted before anything is written. The text goes to a temporary file in the same
 * folder, then replaces the target, atomically when the file system allows. `deleteIfExists`
 * removes the temporary file only if the move failed. Any failure returns false and prints only
 * the exception type.
 */
public boolean enregistrerJetonProtege(String token){try{Path cible=fichierJeton();Files.createDirectories(cible.getParent());String chiffre=protegerWindows(token,true);Path temporaire=Files.createTempFile(cible.getParent(),"remember-",".tmp");try{Files.write(temporaire,chiffre.getBytes(StandardCharsets.US_ASCII));try{Files.move(temporaire,cible,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException e){Files.move(temporaire,cible,StandardCopyOption.REPLACE_EXISTING);}}finally{Files.deleteIfExists(temporaire);}return true;}catch(Exception e){println("Enregistrement sécurisé impossible : "+e.getClass().getSimpleName());return false;}}

/**
 * Returns "" when no file exists. Read or decrypt errors propagate to the caller.
 */
public String lireJetonProtege()throws Exception{Path fichier=fichierJeton();if(!Files.exists(fichier))return "";String chiffre=new String(Files.readAllBytes(fichier),StandardCharsets.US_ASCII).trim();return protegerWindows(chiffre,false);}

/**
 * A missing file is not an error; other failures are only printed.
 */
public void effacerJetonProtege(){try{Files.deleteIfExists(fichierJeton());}catch(Exception e){println("Suppression jeton impossible");}}

/**
 * Sends a JSON POST with CSRF protection bound to the given cookie. A non-2xx status throws "HTTP
 * n", and the response must parse as a JSON object or it also throws.
 */
public JSONObject requeteJson(String route,String json,String cookie)throws Exception{HttpURLConnection c=null;try{c=(HttpURLConnection)new URL(URL_API+route).openConnection();
ProtectionCsrf csrf=obtenirCsrf(cookie);c.setRequestMethod("POST");c.setRequestProperty("Content-Type","application/json; charset=UTF-8");c.setRequestProperty("Cookie", csrf.cookie);c.setRequestProperty("X-CSRF-TOKEN", csrf.token);c.setConnectTimeout(5000);c.setReadTimeout(5000);c.setDoOutput(true);OutputStream out=c.getOutputStream();out.write(json.getBytes(StandardCharsets.UTF_8));out.close();int status=c.getResponseCode();if(status<200||status>=300)throw new IOException("HTTP "+status);StringBuilder response=new StringBuilder();BufferedReader reader=new BufferedReader(new InputStreamReader(c.getInputStream(),StandardCharsets.UTF_8));String line;while((line=reader.readLine())!=null)response.append(line);reader.close();JSONObject result=parseJSONObject(response.toString());if(result==null)throw new IOException("Réponse JSON invalide");return result;}finally{if(c!=null)c.disconnect();}}

/**
 * Best effort: POST /auth/revoke with {"token":…}. Failures are printed and otherwise ignored.
 */
public void revoquerJeton(String token,String cookie){if(token==null||token.isEmpty())return;try{JSONObject body=new JSONObject();body.setString("token",token);requeteJson("/auth/revoke",body.toString(),cookie);}catch(Exception e){println("Révocation impossible (réseau ou serveur)");}}

/**
 * No stored token means nothing to do. Otherwise it POSTs the token to /auth/restore on a fresh
 * CSRF session. A 401 deletes the token; other statuses keep it for the next launch. Success needs
 * both a new JSESSIONID and a new token, and the new token must be saved encrypted, or it is
 * revoked, before the user counts as connected. The finally clears `restaurationEnCours` on every
 * path, which unlocks the login form.
 */
public void restaurerConnexionAuDemarrage(){try{String token=lireJetonProtege();if(token.isEmpty())return;resterConnecte=true;JSONObject body=new JSONObject();body.setString("token",token);HttpURLConnection c=null;try{c=(HttpURLConnection)new URL(URL_API+"/auth/restore").openConnection();ProtectionCsrf csrf=obtenirCsrf("");c.setRequestMethod("POST");c.setRequestProperty("Cookie", csrf.cookie);c.setRequestProperty("X-CSRF-TOKEN", csrf.token);c.setRequestProperty("Content-Type","application/json; charset=UTF-8");c.setConnectTimeout(5000);c.setReadTimeout(5000);c.setDoOutput(true);OutputStream out=c.getOutputStream();out.write(body.toString().getBytes(StandardCharsets.UTF_8));out.close();int status=c.getResponseCode();if(status==401){effacerJetonProtege();resterConnecte=false;erreurConnexion="Connexion mémorisée expirée. Reconnecte-toi.";return;}if(status!=200){erreurConnexion=status==403?"Protection CSRF refusée. Réessaie.":"Serveur indisponible. Réessaie ou connecte-toi manuellement.";return;}String setCookie=c.getHeaderField("Set-Cookie");String nouveauCookie="";if(setCookie!=null)for(String morceau:setCookie.split(";"))if(morceau.trim().startsWith("JSESSIONID="))nouveauCookie=morceau.trim();BufferedReader reader=new BufferedReader(new InputStreamReader(c.getInputStream(),StandardCharsets.UTF_8));StringBuilder response=new StringBuilder();String line;while((line=reader.readLine())!=null)response.append(line);reader.close();JSONObject data=parseJSONObject(response.toString());String nouveauJeton=data==null?"":data.getString("token","");if(nouveauCookie.isEmpty()||nouveauJeton.isEmpty()){erreurConnexion="Réponse de reconnexion incomplète.";return;}if(!enregistrerJetonProtege(nouveauJeton)){revoquerJeton(nouveauJeton,nouveauCookie);effacerJetonProtege();resterConnecte=false;erreurConnexion="Impossible de protéger la connexion sur ce PC.";return;}jetonPersistant=nouveauJeton;cookieSession=nouveauCookie;compteConnecte=data.getString("username","");roleCompte=data.getString("role","USER");nomUtilisateur=compteConnecte;motDePasse="";connecte=true;derniereActualisation=millis();charger();}finally{if(c!=null)c.disconnect();}}catch(Exception e){println("Échec reconnexion (type) : "+e.getClass().getSimpleName());println("Échec reconnexion (détail) : "+e.getMessage());erreurConnexion=(e instanceof IOException && e.getMessage()!=null && e.getMessage().startsWith("HTTP "))?"Reconnexion automatique indisponible.":"Reconnexion automatique impossible. Connecte-toi manuellement.";}finally{restaurationEnCours=false;}}

/**
 * Fetches /version with `loadJSONObject`. Any string different from `VERSION_APP` turns the banner
 * on, and failures only print a message.
 */
public void verifierVersion(){try{JSONObject infos=loadJSONObject(URL_API+"/version");if(infos!=null){derniereVersion=infos.getString("version");println("Version installée : "+VERSION_APP);println("Dernière version : "+derniereVersion);if(!VERSION_APP.equals(derniereVersion)){miseAJourDisponible=true;println("MISE A JOUR DISPONIBLE : "+derniereVersion);println("Téléchargement manuel : https://app.example");}else{miseAJourDisponible=false;println("INT List est à jour.");}}}catch(Exception e){println("Impossible de vérifier les mises à jour : "+e.getMessage());}}

/**
 * Standard Processing launch: the sketch class name first, followed by any command-line arguments.
 */
public static void main(String[] passedArgs) {
String[] appletArgs = new String[] { "Interface" };
if (passedArgs != null) PApplet.main(concat(appletArgs, passedArgs));
else PApplet.main(appletArgs);
}
}
