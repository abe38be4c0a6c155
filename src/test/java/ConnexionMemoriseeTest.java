/*
 * Checks the remembered login kept in a file under APPDATA. The file must not hold the token in
 * clear, must log the next start in by itself, and must be removed when the user logs out or the
 * server refuses the token. fermer deletes it so that no test starts logged in by another.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnexionMemoriseeTest {

  static Banc banc;
  static final Path FICHIER = Path.of(System.getenv("APPDATA"), "INT-List", "remember.dpapi");
  Interface s;

  @BeforeAll static void serveur() throws Exception { banc = new Banc("1.1.0"); }
  @AfterAll static void fin() { banc.close(); }
  @AfterEach void fermer() throws Exception { Banc.arreter(s); Files.deleteIfExists(FICHIER); }

  void seConnecterEnRestant(String nom) throws Exception {
    banc.inscrire(nom);
    s = banc.demarrer();
    Banc.clic(s, 314, 339);
    Banc.seConnecter(s, nom, Banc.MDP);
    Banc.attendre(() -> s.connecte && !s.jetonPersistant.isEmpty());
  }

  @Test void memorisationPuisRetour() throws Exception {
    seConnecterEnRestant("ines");
    String chiffre = Files.readString(FICHIER);
    assertFalse(chiffre.contains(s.jetonPersistant));
    String premier = s.jetonPersistant;
    Banc.arreter(s);
    s = banc.demarrer();
    // No wait is needed here: demarrer already waits for the restore to end.
    assertTrue(s.connecte);
    assertEquals("ines", s.compteConnecte);
    // Restoring uses the token up and gets a new one, so both the token and the file change.
    assertNotEquals(premier, s.jetonPersistant);
    assertNotEquals(chiffre, Files.readString(FICHIER));
  }

  @Test void deconnexion() throws Exception {
    seConnecterEnRestant("jules");
    String jeton = s.jetonPersistant, cookie = s.cookieSession;
    Banc.clic(s, 815, 59);
    // The file is gone as soon as the logout click is handled.
    assertFalse(Files.exists(FICHIER));
    // La révocation part avant la fin de session : une fois la session close, le jeton est refusé.
    Banc.attendre(() -> banc.appel("GET", "/pseudos", null, cookie).code() == 401);
    assertEquals(401, banc.appel("POST", "/auth/restore", "{\"token\":\"" + jeton + "\"}", "").code());
    Banc.arreter(s);
    s = banc.demarrer();
    assertFalse(s.connecte);
  }

  @Test void jetonRefuse() throws Exception {
    seConnecterEnRestant("karim");
    // Revoked directly on the server, so the next start finds its saved token refused.
    banc.appel("POST", "/auth/revoke", "{\"token\":\"" + s.jetonPersistant + "\"}", "");
    Banc.arreter(s);
    s = banc.demarrer();
    assertFalse(s.connecte);
    assertEquals("Connexion mémorisée expirée. Reconnecte-toi.", s.erreurConnexion);
    assertFalse(Files.exists(FICHIER));
  }
}
