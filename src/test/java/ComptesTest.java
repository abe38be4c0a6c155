/*
 * Checks accounts end to end on a server reporting version 2.0.0: the update notice, sign-up,
 * login errors, the account's nickname list, logout and a session ended on the server. The server
 * is shared, so each test registers its own name.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ComptesTest {

  static Banc banc;
  Interface s;

  @BeforeAll static void serveur() throws Exception { banc = new Banc("2.0.0"); }
  @AfterAll static void fin() { banc.close(); }
  @AfterEach void fermer() { Banc.arreter(s); }

  @Test void verificationDeVersion() throws Exception {
    s = banc.demarrer();
    Banc.attendre(() -> s.miseAJourDisponible);
    assertEquals("2.0.0", s.derniereVersion);
    Banc.arreter(s);
    // A second server reporting 1.1.0, stopped at the end of the block, while s is still disposed
    // by fermer.
    try (Banc aJour = new Banc("1.1.0")) {
      s = aJour.demarrer();
      Banc.attendre(() -> "1.1.0".equals(s.derniereVersion));
      assertFalse(s.miseAJourDisponible);
    }
  }

  @Test void inscription() throws Exception {
    s = banc.demarrer();
    Banc.clic(s, 450, 456);
    Banc.clic(s, 450, 179); Banc.taper(s, "alice");
    Banc.clic(s, 450, 255); Banc.taper(s, Banc.MDP);
    Banc.clic(s, 450, 331); Banc.taper(s, Banc.MDP + "x");
    Banc.clic(s, 450, 424);
    assertEquals("Les mots de passe ne correspondent pas.", s.messageInscription);
    // Rien n'est parti : le même nom est encore libre.
    Banc.taper(s, "\b");
    // With the trailing x removed by the backspace, the confirmation now equals the password.
    Banc.clic(s, 450, 424);
    Banc.attendre(() -> !s.modeInscription);
    assertEquals("alice", s.nomUtilisateur);
    assertTrue(s.erreurConnexion.startsWith("Compte créé"));

    Banc.clic(s, 450, 456);
    // Tab moves between the three fields and Enter submits. ALICE is refused because the server
    // compares names ignoring case.
    Banc.taper(s, "ALICE\t" + Banc.MDP + "\t" + Banc.MDP + "\n");
    Banc.attendre(() -> "Ce nom d'utilisateur est déjà pris.".equals(s.messageInscription));
  }

  @Test void connexion() throws Exception {
    banc.inscrire("bruno");
    // Added over HTTP before the sketch starts, so the check below shows the list is fetched from
    // the server at login.
    banc.appel("POST", "/pseudos", "Renard", banc.connecter("bruno", Banc.MDP).cookie());
    s = banc.demarrer();
    Banc.seConnecter(s, "bruno", "");
    assertEquals("Renseigne ton identifiant et ton mot de passe.", s.erreurConnexion);
    Banc.taper(s, "mauvais-mot-de-passe\n");
    // The server answers 401 with its own text; the message checked here is the sketch's.
    Banc.attendre(() -> "Identifiants incorrects ou compte désactivé.".equals(s.erreurConnexion));
    // Twenty backspaces match the 20 characters of mauvais-mot-de-passe.
    Banc.taper(s, "\b".repeat(20) + Banc.MDP + "\n");
    Banc.attendre(() -> s.connecte);
    assertEquals("bruno", s.compteConnecte);
    assertEquals("USER", s.roleCompte);
    Banc.attendre(() -> Banc.copie(s.pseudos).equals(List.of("Renard")));
  }

  @Test void liste() throws Exception {
    banc.inscrire("chloe");
    s = banc.connecte("chloe");
    Banc.clic(s, 700, 152); Banc.taper(s, "Renard\n");
    Banc.clic(s, 700, 152); Banc.taper(s, "Lune\n");
    assertEquals(List.of("Renard", "Lune"), Banc.copie(s.pseudos));

    Banc.clic(s, 300, 152); Banc.taper(s, "lu");
    // Filtering ignores case: lu keeps only index 1, Lune.
    assertEquals(List.of(1), s.getIndicesFiltres());
    Banc.taper(s, "\b\b");

    Banc.clic(s, 725, 235);
    assertEquals(List.of("Lune"), Banc.copie(s.pseudos));
    String serveur = banc.appel("GET", "/pseudos", null, s.cookieSession).corps();
    // The removal must reach the server, not just the local list.
    assertTrue(serveur.contains("\"Lune\"") && !serveur.contains("Renard"));

    for (int i = 0; i < 6; i++) banc.appel("POST", "/pseudos", "Joueur" + i, s.cookieSession);
    // Six more added from outside make seven, which the sketch must pick up on its own.
    Banc.attendre(() -> Banc.copie(s.pseudos).size() == 7);
    Banc.molette(s, 400, 300, 1);
    assertEquals(1, s.scrollListe);
    Banc.molette(s, 400, 300, 1);
    // With seven entries the second notch leaves scrollListe at 1, so scrolling stops there.
    assertEquals(1, s.scrollListe);
  }

  @Test void deconnexion() throws Exception {
    banc.inscrire("denis");
    s = banc.connecte("denis");
    Banc.clic(s, 700, 152); Banc.taper(s, "Renard\n");
    String ancien = s.cookieSession;
    Banc.clic(s, 815, 59);
    assertFalse(s.connecte);
    assertTrue(Banc.copie(s.pseudos).isEmpty());
    // The old cookie must end up refused, showing that logout ended the session on the server.
    Banc.attendre(() -> banc.appel("GET", "/pseudos", null, ancien).code() == 401);
  }

  @Test void sessionExpiree() throws Exception {
    banc.inscrire("emile");
    s = banc.connecte("emile");
    // The session is closed behind the sketch's back; the sketch must notice and log out with the
    // message below.
    banc.appel("POST", "/auth/logout", "", s.cookieSession);
    Banc.attendre(() -> !s.connecte);
    assertEquals("Session expirée. Reconnecte-toi.", s.erreurConnexion);
  }
}
