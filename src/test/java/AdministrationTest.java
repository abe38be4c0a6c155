/*
 * Drives the administration page of a logged-in Interface against one shared server holding admin,
 * gaston and hugo. Each test opens its own sketch, which is disposed afterwards, while account
 * changes stay on the server for the whole class.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AdministrationTest {

  static Banc banc;
  Interface s;

  @BeforeAll static void serveur() throws Exception {
    banc = new Banc("1.1.0");
    banc.inscrire("gaston");
    banc.inscrire("hugo");
  }
  @AfterAll static void fin() { banc.close(); }
  @AfterEach void fermer() { Banc.arreter(s); }

  void ouvrirAdministration() throws Exception {
    s = banc.connecte("admin");
    Banc.clic(s, 815, 97);
    // Three rows means the list has really arrived: admin, made when the server starts, then
    // gaston and hugo from serveur(). Waiting on the page flag alone would let the checks read an
    // empty list.
    Banc.attendre(() -> s.pageAdministration && Banc.copie(s.adminUtilisateurs).size() == 3);
  }

  @Test void listeDesComptes() throws Exception {
    ouvrirAdministration();
    assertEquals(List.of("admin", "gaston", "hugo"), Banc.copie(s.adminUtilisateurs).stream().map(u -> u.getString("username")).toList());
  }

  @Test void desactiverEtPromouvoir() throws Exception {
    // This session is opened before gaston is disabled, so the second 401 shows the server
    // refusing a live session, not just new logins.
    String sessionGaston = banc.connecter("gaston", Banc.MDP).cookie();
    ouvrirAdministration();
    Banc.clic(s, 697, 230);
    // Row 1 is gaston, in the order that listeDesComptes checks.
    Banc.attendre(() -> !Banc.copie(s.adminUtilisateurs).get(1).getBoolean("enabled"));
    assertEquals(401, banc.connecter("gaston", Banc.MDP).code());
    assertEquals(401, banc.appel("GET", "/pseudos", null, sessionGaston).code());
    Banc.clic(s, 800, 230);
    Banc.attendre(() -> Banc.copie(s.adminUtilisateurs).get(1).getString("role").equals("ADMIN"));
  }

  @Test void sonPropreCompte() throws Exception {
    ouvrirAdministration();
    Banc.clic(s, 697, 181);
    Banc.clic(s, 800, 181);
    assertEquals("Tu ne peux pas modifier ton propre compte.", s.adminErreur);
    // Rien n'est parti : le compte peut toujours se connecter, et reste ADMIN.
    assertTrue(banc.connecter("admin", Banc.MDP).corps().contains("\"ADMIN\""));
  }

  @Test void pasDAdministrationPourUnUser() throws Exception {
    s = banc.connecte("hugo");
    Banc.clic(s, 815, 97);
    assertFalse(s.pageAdministration);
    assertTrue(Banc.copie(s.adminUtilisateurs).isEmpty());
  }
}
