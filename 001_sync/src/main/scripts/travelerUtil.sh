#!/bin/sh
# Runs travelerUtil (com.pelrara.sync.util.OfflineUtilities) on a Domino data directory the way the
# travelerUtil script the installer writes does: from the data directory, with the program
# directory, the data directory and its notes.ini as the first three arguments. Needs the build
# first (mvn -B install). The product jar in the program folder (the native library stand-in's
# target, Traveler/lib/traveler.jar) is the Java agent that lets `db set|check path=<jar>` load a
# JDBC driver.
# Usage: travelerUtil.sh DATA_DIR <command>      e.g. travelerUtil.sh /tmp/data db show
set -e
root=$(cd "$(dirname "$0")/../../../.." && pwd)
data=$(cd "$1" && pwd)
shift
cpfile=$root/001_sync/target/classpath.txt
if [ ! -f "$cpfile" ]; then
    mvn -q -f "$root/001_sync/pom.xml" dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile="$cpfile"
fi
jar=$root/stubs/travelerca/target/Traveler/lib/traveler.jar
cd "$data"
exec java -javaagent:"$jar" -cp "$jar:$(cat "$cpfile")" -Ddomino.data="$data" -Ddomino.data.dir="$data" \
    com.pelrara.sync.util.OfflineUtilities "$root/stubs/travelerca/target" "$data" "$data/notes.ini" "$@"
