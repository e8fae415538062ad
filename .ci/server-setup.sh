#!/usr/bin/env bash
# Prepares the local replacement server (stubs/server) in the build directory $1:
# - hosts: every host name the app calls -> one loopback address (for -Djdk.net.hosts.file);
# - server.p12: self-signed certificate with all those names as SAN (for the server);
# - truststore.p12: that certificate alone (for -Djavax.net.ssl.trustStore).
# The loopback address comes from the build directory, so builds in different directories can
# run their tests at the same time, each with its own server on port 443.
set -euo pipefail
T="$1"; PW=sostituto
mkdir -p "$T"
NOMI=(api.openweathermap.org api.met.no elevation-api.io tile.openstreetmap.org
      feeds.meteoalarm.org api.weather.gov radar-api.protezionecivile.it)
H=$(printf %s "$(cd "$T" && pwd)" | cksum | cut -d' ' -f1)
# un indirizzo per ciascuno dei due fork di surefire (hosts1, hosts2): ogni JVM ha il suo server
IP="127.0.$((H / 250 % 250 + 1)).$((H % 250 + 2))"
IP2="127.0.$((H / 250 % 250 + 1)).$((H % 250 + 3))"
HOSTS="127.0.0.1 localhost $(cat /proc/sys/kernel/hostname)
$IP ${NOMI[*]}"
# new keys only when the names or the address change
if [ -f "$T/server.p12" ] && [ -f "$T/truststore.p12" ] && [ "$(cat "$T/hosts1" 2>/dev/null)" = "$HOSTS" ]; then
  exit 0
fi
rm -f "$T/server.p12" "$T/truststore.p12" "$T/server.crt"
SAN=$(printf 'dns:%s,' "${NOMI[@]}"); SAN="${SAN%,},ip:$IP"
keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=server sostituto" -ext "SAN=$SAN" \
  -storetype PKCS12 -keystore "$T/server.p12" -storepass "$PW" -keypass "$PW" >/dev/null 2>&1
keytool -exportcert -noprompt -alias server -keystore "$T/server.p12" -storepass "$PW" -file "$T/server.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias server -file "$T/server.crt" \
  -storetype PKCS12 -keystore "$T/truststore.p12" -storepass "$PW" >/dev/null 2>&1
printf '%s\n' "$HOSTS" > "$T/hosts1"
printf '%s\n' "${HOSTS/$IP /$IP2 }" > "$T/hosts2"
