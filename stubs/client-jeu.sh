#!/usr/bin/env bash
# Remplaçant du client de jeu : sert DOSSIER/liveclientdata/playerlist (tableau JSON des joueurs,
# chacun avec son riotId) sur https://127.0.0.1:2999, comme l'API Live Client Data pendant une
# partie, par openssl s_server -WWW avec un certificat autosigné jetable. La partie finit quand il
# s'arrête.
# Usage : stubs/client-jeu.sh DOSSIER
set -euo pipefail
cd "$1"
certificat=$(mktemp -d)
openssl req -x509 -newkey rsa:2048 -nodes -subj /CN=127.0.0.1 -days 1 -keyout "$certificat/cle.pem" -out "$certificat/cert.pem" 2>/dev/null
# Le serveur lit le certificat à son départ ; le dossier jetable part peu après.
(sleep 5; rm -rf "$certificat") &
exec openssl s_server -quiet -accept 127.0.0.1:2999 -WWW -cert "$certificat/cert.pem" -key "$certificat/cle.pem"
