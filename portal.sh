#!/usr/bin/env bash
# bash portal.sh start: starts the portal on https://localhost:8443
# bash portal.sh test:  builds the portal and runs its tests
# Both make the self-signed keystore (and a truststore holding its certificate) when it is missing and run the authentication-server
# stand-in (stubs/AuthServerStub.java) on https://localhost:443 while they run.
set -u
cd "$(dirname "$0")"
case "${1:-}" in
	start) goal=spring-boot:run ;;
	test) goal=test ;;
	*) echo "usage: bash portal.sh start|test" >&2; exit 2 ;;
esac
if [ ! -f keystore.p12 ]; then
	keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
		-ext SAN=dns:localhost,ip:127.0.0.1,dns:fcm.googleapis.com \
		-storetype PKCS12 -keystore keystore.p12 -storepass changeit -keypass changeit || exit 1
	rm -f truststore.p12
fi
if [ ! -f truststore.p12 ]; then
	keytool -exportcert -alias portal -keystore keystore.p12 -storepass changeit -file portal.crt &&
	keytool -importcert -noprompt -alias portal -file portal.crt -storetype PKCS12 -keystore truststore.p12 -storepass changeit || exit 1
	rm -f portal.crt
fi
java stubs/AuthServerStub.java > stubs/stub.log 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
for _ in $(seq 60); do
	grep -q "stand-in on" stubs/stub.log && break
	kill -0 $stub 2>/dev/null || { cat stubs/stub.log; exit 1; }
	sleep 0.5
done
mvn -B $goal
