#!/bin/sh
# Build GloftPKKR and start it in MicroEmulator 2.0.4 with the 130x130 Siemens device.
#   ./run.sh                  build (mvn -q -DskipTests package), then start
#   NO_BUILD=1 ./run.sh       start the jar that is already in target/
#   ./run.sh --rms memory     extra MicroEmulator options go before the MIDlet name
# With no desktop: xvfb-run -a -s "-screen 0 640x480x24" ./run.sh
set -e
cd "$(dirname "$0")"

VERSION=2.0.4
REPO="${MAVEN_REPO:-$HOME/.m2/repository}"
MEJAR="$REPO/org/microemu/microemulator/$VERSION/microemulator-$VERSION.jar"
if [ ! -f "$MEJAR" ]; then
	mvn -q dependency:get -Dartifact=org.microemu:microemulator:$VERSION
fi

if [ -z "$NO_BUILD" ]; then
	mvn -q -DskipTests package
fi

# - the device folder is on the class path; --device takes the resource path of device.xml
# - --propertiesjad gives getAppProperty the URL-* entries (same entries as the jar manifest)
# - naming the MIDlet class starts it at once (a .jar/.jad argument opens the launcher list)
exec java -cp "$MEJAR:target/GloftPKKR.jar:src/main/device" org.microemu.app.Main \
	--device siemens130/device.xml \
	--propertiesjad src/main/jad/GloftPKKR.jad \
	"$@" GloftPKKR
