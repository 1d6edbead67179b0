#!/usr/bin/env bash
# Starts the stand-ins on 127.0.0.1 with the ports that the settings file names: the phone's
# server (stubs/server, with a self-signed TLS key made by keytool), Debian's tinyproxy with
# Basic auth (proxyusername, proxypassword) on the httpproxy port, Debian's microsocks on the
# socksproxy host and port, python3-aiosmtpd on port 2025 of domain, python3-pyftpdlib serving
# contactsfile at ftpaddr.
#   bash stubs/run-standins.sh [settings file] [command...]
# With a command, runs it and stops the stand-ins after it; else runs until stopped.
set -u
cd "$(dirname "$0")/.."
settings=quarivia.properties
if [ $# -gt 0 ] && [ -f "$1" ]; then settings=$1; shift; fi
work=$PWD/target/standins
mkdir -p "$work/ftp"
setting() { grep "^$1=" "$settings" | cut -d= -f2- | tr -d '\r\\'; }  # the phone saves the file with \: escapes

if [ ! -f "$work/standin.jks" ]; then
  keytool -genkeypair -alias standin -keyalg RSA -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 -validity 3650 \
    -storepass standin -keypass standin -keystore "$work/standin.jks" >/dev/null 2>&1
fi
java -Djavax.net.ssl.keyStore="$work/standin.jks" -Djavax.net.ssl.keyStorePassword=standin \
  stubs/server/StandInServer.java "$settings" alice,bob > "$work/server.log" 2>&1 &
pids=$!

cat > "$work/tinyproxy.conf" <<CONF
Port $(setting httpproxy | sed 's/.*://')
Listen 127.0.0.1
Timeout 600
MaxClients 20
BasicAuth $(setting proxyusername) $(setting proxypassword)
LogLevel Info
CONF
tinyproxy -d -c "$work/tinyproxy.conf" > "$work/tinyproxy.log" 2>&1 &
pids="$pids $!"

socks=$(setting socksproxy)
microsocks -i "${socks%:*}" -p "${socks##*:}" > "$work/socks.log" 2>&1 &
pids="$pids $!"

/usr/bin/python3 -u -m aiosmtpd -n -l "$(setting domain):2025" > "$work/smtp.log" 2>&1 &
pids="$pids $!"

ftp=$(setting ftpaddr)
ftpuser=$(echo "$ftp" | sed -E 's#^ftp://([^:]*):.*#\1#')
ftppass=$(echo "$ftp" | sed -E 's#^ftp://[^:]*:([^@]*)@.*#\1#')
ftpport=$(echo "$ftp" | sed -E 's#^ftp://[^@]*@[^:]*:([0-9]+).*#\1#')
printf 'bob\ncarol\n' > "$work/ftp/$(setting contactsfile)"
/usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p "$ftpport" -u "$ftpuser" -P "$ftppass" -d "$work/ftp" > "$work/ftp.log" 2>&1 &
pids="$pids $!"
trap 'kill $pids 2>/dev/null' EXIT

for i in $(seq 1 100); do
  grep -q "stand-in server ready" "$work/server.log" && break
  sleep 0.2
done
echo "stand-ins running, logs in $work"
if [ $# -gt 0 ]; then
  "$@"
  exit $?
fi
wait
