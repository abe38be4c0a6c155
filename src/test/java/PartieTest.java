/*
 * Checks in-game detection: a logged-in sketch with three saved nicknames, then
 * stubs/client-jeu.sh serving a player list from a temporary folder, and which players the sketch
 * flags as known.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PartieTest {

  static Banc banc;
  @TempDir Path dossier;
  Process jeu;
  Interface s;

  @BeforeAll static void serveur() throws Exception {
    banc = new Banc("1.1.0");
    banc.inscrire("lea");
    String cookie = banc.connecter("lea", Banc.MDP).cookie();
    for (String pseudo : List.of("Renard#EUW", "Lune#EUW", "Absent#EUW")) banc.appel("POST", "/pseudos", pseudo, cookie);
  }
  @AfterAll static void fin() { banc.close(); }
  @AfterEach void fermer() throws Exception { Banc.arreter(s); if (jeu != null) jeu.destroy(); }

  // La liste est chargée avant que la partie commence, puis la partie est attendue.
  void partie(String... riotIds) throws Exception {
    s = banc.connecte("lea");
    Banc.attendre(() -> Banc.copie(s.pseudos).size() == 3);
    Files.createDirectories(dossier.resolve("liveclientdata"));
    // Builds a JSON array; for example, partie("A", "B") writes [{"riotId":"A"},{"riotId":"B"}].
    Files.writeString(dossier.resolve("liveclientdata/playerlist"), "[{\"riotId\":\"" + String.join("\"},{\"riotId\":\"", riotIds) + "\"}]");
    jeu = new ProcessBuilder("stubs/client-jeu.sh", dossier.toString()).inheritIO().start();
    // partieEnCours turning true shows the sketch has picked up the game started by the script.
    Banc.attendre(() -> s.partieEnCours);
  }

  @Test void intersDansLaPartie() throws Exception {
    partie("Ciel#EUW", "Renard#EUW", "Orage#EUW", " lUNE#euw ", "Vent#EUW");
    // Matching ignores case and outer spaces, yet entries are kept as the game wrote them and in
    // game order. Absent#EUW is saved but is not in the game.
    assertEquals(List.of("Renard#EUW", " lUNE#euw "), Banc.copie(s.intersDetectes));
  }

  @Test void aucunInter() throws Exception {
    partie("Ciel#EUW", "Orage#EUW", "Vent#EUW");
    assertTrue(Banc.copie(s.intersDetectes).isEmpty());
  }

  @Test void finDePartie() throws Exception {
    partie("Ciel#EUW");
    // During a game this click leaves the input closed; once the process ends, the same click
    // opens it.
    Banc.clic(s, 700, 152);
    assertFalse(s.afficherInput);
    jeu.destroy();
    jeu.waitFor();
    Banc.attendre(() -> !s.partieEnCours);
    Banc.clic(s, 700, 152);
    assertTrue(s.afficherInput);
  }
}
