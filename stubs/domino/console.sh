#!/bin/sh
# Starts the Domino server console stand-in (dominostub.server.Console) on a Domino data directory,
# by default a working copy of the example one (stubs/domino/data, tracked in git), made once in
# stubs/domino/target/data. Needs the build first (mvn -B install); the class
# path is the product module's (its jar in the program folder, then its dependencies, which hold
# this stand-in).
# Then type: load traveler | tell traveler <command> | load http | tell http osgi <command> | quit
set -e
root=$(cd "$(dirname "$0")/../.." && pwd)
data=$1
if [ -z "$data" ]; then
    data=$root/stubs/domino/target/data
    if [ ! -d "$data" ]; then
        mkdir -p "$data"
        cp -r "$root/stubs/domino/data/." "$data/"
        # NotesProgram and NTS_JAR: the native library stand-in (the example's relative paths do not hold here)
        sed -i "s#^NotesProgram=.*#NotesProgram=$root/stubs/travelerca/target#" "$data/notes.ini"
        sed -i "s#^NTS_JAR=.*#NTS_JAR=$root/stubs/travelerca/target/Traveler/lib/traveler.jar#" "$data/domino/workspace/.config/config.ini"
    fi
fi
cpfile=$root/001_sync/target/classpath.txt
if [ ! -f "$cpfile" ]; then
    mvn -q -f "$root/001_sync/pom.xml" dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile="$cpfile"
fi
exec java -cp "$root/stubs/travelerca/target/Traveler/lib/traveler.jar:$(cat "$cpfile")" dominostub.server.Console "$data"
