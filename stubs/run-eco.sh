#!/usr/bin/env bash
# Stand-in for the update server and its application: builds stubs/Eco.java into Eco.jar,
# signs it and a copy of target/Run.jar with one key, serves Eco.jar with python3's
# static server on 127.0.0.1 and launches it through Run.jar from a folder of its own.
# Usage: bash stubs/run-eco.sh [app arguments...]   (after mvn -B verify)
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
work=$(mktemp -d)
server="$work/servidor" app="$work/app"
mkdir -p "$server/classes" "$app"
javac -d "$server/classes" "$top/stubs/Eco.java"
jar --create --file "$server/Eco.jar" --main-class Eco -C "$server/classes" .
cp "$top/target/Run.jar" "$app/Run.jar"
keytool -genkeypair -keystore "$work/claves.p12" -storepass secreto -alias autor \
	-keyalg EC -dname "CN=Autor de prueba" -validity 365 2>/dev/null
for j in "$server/Eco.jar" "$app/Run.jar"; do
	jarsigner -keystore "$work/claves.p12" -storepass secreto "$j" autor >/dev/null
done
port=${PORT:-$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')}
python3 -m http.server "$port" --bind 127.0.0.1 --directory "$server" >/dev/null 2>&1 &
trap 'kill $!; rm -rf "$work"' EXIT
sleep 1
cd "$app" && java -jar Run.jar "http://localhost:$port/Eco" "${@:-hola mundo}"
