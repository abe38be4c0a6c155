// Serveur de remplacement : tient lieu du serveur de comptes que le client (src/main/java/Interface.java)
// appelle, et qui ne peut pas être joint ici. Il suit ../shared/API.md : sessions par cookie
// JSESSIONID avec jeton CSRF, inscription, connexion, connexions mémorisées, liste de pseudos de
// chaque compte et routes d'administration. JDK seul, tout en mémoire, HTTP simple sur 127.0.0.1.
// Démarrage : java stubs/ServeurApi.java PORT NOM_ADMIN:MOT_DE_PASSE VERSION

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

public class ServeurApi {

  static class Compte { long id; String nom; String motDePasse; String role = "USER"; boolean actif = true; String creeLe = Instant.now().toString(); }
  static class Session { String id = aleatoire(); String csrf = aleatoire(); Compte compte; }
  static class Jeton { Compte compte; Instant expiration = Instant.now().plus(30, ChronoUnit.DAYS); }
  static class Pseudo { long id; Compte compte; String texte; }

  static final SecureRandom HASARD = new SecureRandom();
  static final Map<Long, Compte> comptes = new TreeMap<>();
  static final Map<Long, Pseudo> pseudos = new TreeMap<>();
  static final Map<String, Session> sessions = new HashMap<>();
  static final Map<String, Jeton> jetons = new HashMap<>();
  static long prochainId = 1;
  static String version;

  public static void main(String[] args) throws IOException {
    String[] admin = args[1].split(":", 2);
    creerCompte(admin[0], admin[1]).role = "ADMIN";
    version = args[2];
    // Sans exécuteur, un seul fil traite les requêtes l'une après l'autre : pas de verrou à prendre.
    HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    serveur.createContext("/", ServeurApi::traiter);
    serveur.start();
  }

  static void traiter(HttpExchange e) throws IOException {
    try {
      String methode = e.getRequestMethod(), route = e.getRequestURI().getPath(), cle = methode + " " + route;
      String corps = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Session session = sessions.get(cookie(e));
      if (!methode.equals("GET") && (session == null || !session.csrf.equals(e.getRequestHeaders().getFirst("X-CSRF-TOKEN")))) {
        repondre(e, 403, erreur("Protection CSRF refusée.")); return;
      }
      // Le rôle et l'état du compte sont relus à chaque requête : un changement d'admin vaut tout de suite.
      Compte compte = session == null || session.compte == null || !session.compte.actif ? null : session.compte;
      // Tous les corps sont du JSON, sauf le pseudo en texte brut.
      Map<String, String> donnees = route.equals("/pseudos") ? Map.of() : lireObjet(corps);

      if (cle.equals("GET /version")) { repondre(e, 200, objet("version", version)); return; }
      if (cle.equals("GET /auth/csrf")) {
        if (session == null) session = nouvelleSession(e, null, null);
        repondre(e, 200, objet("token", session.csrf)); return;
      }
      if (cle.equals("POST /auth/register")) {
        String nom = donnees.getOrDefault("username", ""), motDePasse = donnees.getOrDefault("password", "");
        if (!nom.matches("[a-zA-Z0-9_]{3,20}")) repondre(e, 400, erreur("Identifiant : 3 à 20 caractères (lettres, chiffres, _)."));
        else if (motDePasse.length() < 12 || motDePasse.length() > 128) repondre(e, 400, erreur("Mot de passe : entre 12 et 128 caractères."));
        else if (comptes.values().stream().anyMatch(c -> c.nom.equalsIgnoreCase(nom))) repondre(e, 409, erreur("Ce nom d'utilisateur est déjà pris."));
        else repondre(e, 201, compteJson(creerCompte(nom, motDePasse)));
        return;
      }
      if (cle.equals("POST /auth/login")) {
        Compte c = comptes.values().stream().filter(x -> x.nom.equals(donnees.get("username"))).findFirst().orElse(null);
        if (c == null || !c.actif || !c.motDePasse.equals(donnees.get("password"))) { repondre(e, 401, erreur("Identifiants incorrects.")); return; }
        nouvelleSession(e, session, c);
        repondre(e, 200, objet("username", c.nom, "role", c.role)); return;
      }
      if (cle.equals("POST /auth/restore")) {
        Jeton j = jetons.remove(donnees.getOrDefault("token", ""));
        if (j == null || j.expiration.isBefore(Instant.now()) || !j.compte.actif) { repondre(e, 401, erreur("Connexion mémorisée refusée.")); return; }
        nouvelleSession(e, session, j.compte);
        repondre(e, 200, objet("token", nouveauJeton(j.compte), "username", j.compte.nom, "role", j.compte.role)); return;
      }
      if (cle.equals("POST /auth/revoke")) { jetons.remove(donnees.getOrDefault("token", "")); repondre(e, 200, "{}"); return; }
      if (cle.equals("POST /auth/logout")) { sessions.remove(session.id); repondre(e, 204, ""); return; }

      // Toutes les routes qui restent demandent une session connectée à un compte actif.
      if (compte == null) { repondre(e, 401, erreur("Non connecté.")); return; }
      if (cle.equals("POST /auth/remember")) { repondre(e, 200, objet("token", nouveauJeton(compte))); return; }
      if (cle.equals("GET /pseudos")) {
        StringJoiner liste = new StringJoiner(",", "[", "]");
        for (Pseudo p : pseudos.values()) if (p.compte == compte) liste.add(objet("id", p.id, "pseudo", p.texte));
        repondre(e, 200, liste.toString()); return;
      }
      if (cle.equals("POST /pseudos")) {
        if (corps.trim().isEmpty()) { repondre(e, 400, erreur("Pseudo vide.")); return; }
        Pseudo p = new Pseudo(); p.id = prochainId++; p.compte = compte; p.texte = corps.trim(); pseudos.put(p.id, p);
        repondre(e, 201, objet("id", p.id, "pseudo", p.texte)); return;
      }
      if (methode.equals("DELETE") && route.matches("/pseudos/\\d+")) {
        Pseudo p = pseudos.get(Long.parseLong(route.substring(9)));
        if (p == null || p.compte != compte) { repondre(e, 404, erreur("Pseudo introuvable.")); return; }
        pseudos.remove(p.id);
        repondre(e, 204, ""); return;
      }
      if (route.startsWith("/admin/")) {
        if (!compte.role.equals("ADMIN")) { repondre(e, 403, erreur("Réservé aux administrateurs.")); return; }
        if (cle.equals("GET /admin/users")) {
          StringJoiner liste = new StringJoiner(",", "[", "]");
          for (Compte c : comptes.values()) liste.add(compteJson(c));
          repondre(e, 200, liste.toString()); return;
        }
        if (methode.equals("PATCH") && route.matches("/admin/users/\\d+/(enabled|role)")) {
          String[] morceaux = route.split("/");
          Compte cible = comptes.get(Long.parseLong(morceaux[3]));
          String valeur = donnees.get(morceaux[4]);
          if (cible == null) { repondre(e, 404, erreur("Compte introuvable.")); return; }
          if (cible == compte) { repondre(e, 400, erreur("Impossible de modifier son propre compte.")); return; }
          if (morceaux[4].equals("enabled") && ("true".equals(valeur) || "false".equals(valeur))) cible.actif = valeur.equals("true");
          else if (morceaux[4].equals("role") && ("USER".equals(valeur) || "ADMIN".equals(valeur))) cible.role = valeur;
          else { repondre(e, 400, erreur("Valeur invalide.")); return; }
          repondre(e, 200, compteJson(cible)); return;
        }
      }
      repondre(e, 404, erreur("Route inconnue."));
    } catch (RuntimeException ex) {
      repondre(e, 400, erreur("Requête invalide."));
    }
  }

  static Compte creerCompte(String nom, String motDePasse) {
    Compte c = new Compte(); c.id = prochainId++; c.nom = nom; c.motDePasse = motDePasse;
    comptes.put(c.id, c);
    return c;
  }

  // Ouvre une session (nouvel identifiant, nouveau jeton CSRF) à la place de l'ancienne, et pose son cookie.
  static Session nouvelleSession(HttpExchange e, Session ancienne, Compte compte) {
    if (ancienne != null) sessions.remove(ancienne.id);
    Session s = new Session(); s.compte = compte; sessions.put(s.id, s);
    e.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + s.id + "; Path=/; HttpOnly");
    return s;
  }

  static String nouveauJeton(Compte compte) {
    String jeton = aleatoire();
    Jeton j = new Jeton(); j.compte = compte; jetons.put(jeton, j);
    return jeton;
  }

  static String aleatoire() {
    byte[] octets = new byte[24];
    HASARD.nextBytes(octets);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(octets);
  }

  static String cookie(HttpExchange e) {
    for (String entete : e.getRequestHeaders().getOrDefault("Cookie", List.of()))
      for (String partie : entete.split(";")) if (partie.trim().startsWith("JSESSIONID=")) return partie.trim().substring(11);
    return "";
  }

  static void repondre(HttpExchange e, int code, String json) throws IOException {
    byte[] octets = json.getBytes(StandardCharsets.UTF_8);
    e.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    e.sendResponseHeaders(code, code == 204 ? -1 : octets.length);
    if (code != 204) e.getResponseBody().write(octets);
    e.close();
  }

  static String erreur(String message) { return objet("error", message); }

  static String compteJson(Compte c) { return objet("id", c.id, "username", c.nom, "role", c.role, "enabled", c.actif, "createdAt", c.creeLe); }

  // Écrit un objet JSON à partir de paires clé, valeur ; les textes sont échappés, le reste écrit tel quel.
  static String objet(Object... paires) {
    StringJoiner json = new StringJoiner(",", "{", "}");
    for (int i = 0; i < paires.length; i += 2) json.add(texte((String) paires[i]) + ":" + (paires[i + 1] instanceof String ? texte((String) paires[i + 1]) : paires[i + 1]));
    return json.toString();
  }

  static String texte(String s) {
    StringBuilder json = new StringBuilder("\"");
    for (char c : s.toCharArray()) json.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
    return json.append('"').toString();
  }

  // Lit un objet JSON plat, tel que l'écrit le JSONObject de Processing : textes avec leurs
  // échappements, autres valeurs (true, false, nombres) gardées comme texte.
  static Map<String, String> lireObjet(String json) {
    Map<String, String> champs = new HashMap<>();
    int[] i = { json.indexOf('{') + 1 };
    while (true) {
      sauterBlancs(json, i);
      if (i[0] >= json.length() || json.charAt(i[0]) != '"') return champs;
      String cle = lireTexte(json, i);
      sauterBlancs(json, i); i[0]++; sauterBlancs(json, i);
      String valeur;
      if (json.charAt(i[0]) == '"') valeur = lireTexte(json, i);
      else {
        int debut = i[0];
        while (i[0] < json.length() && ",}".indexOf(json.charAt(i[0])) < 0) i[0]++;
        valeur = json.substring(debut, i[0]).trim();
      }
      champs.put(cle, valeur);
      sauterBlancs(json, i);
      if (i[0] < json.length() && json.charAt(i[0]) == ',') i[0]++;
    }
  }

  static void sauterBlancs(String s, int[] i) { while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) i[0]++; }

  static String lireTexte(String s, int[] i) {
    StringBuilder texte = new StringBuilder();
    for (i[0]++; s.charAt(i[0]) != '"'; i[0]++) {
      char c = s.charAt(i[0]);
      if (c == '\\') {
        c = s.charAt(++i[0]);
        if (c == 'u') { c = (char) Integer.parseInt(s.substring(i[0] + 1, i[0] + 5), 16); i[0] += 4; }
        else if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
      }
      texte.append(c);
    }
    i[0]++;
    return texte.toString();
  }
}
