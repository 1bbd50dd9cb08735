#!/bin/sh
# Starts the Domino server console stand-in (dominostub.server.Console) on a Domino data directory,
# by default the example one, stubs/domino/data. Needs the build first (mvn -B install); the class
# path is the product module's (its classes, then its dependencies, which hold this stand-in).
# Then type: load traveler | tell traveler <command> | load http | tell http osgi <command> | quit
set -e
root=$(cd "$(dirname "$0")/../.." && pwd)
data=${1:-$root/stubs/domino/data}
cpfile=$root/001_sync/target/classpath.txt
if [ ! -f "$cpfile" ]; then
    mvn -q -f "$root/001_sync/pom.xml" dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile="$cpfile"
fi
exec java -cp "$root/001_sync/target/classes:$(cat "$cpfile")" dominostub.server.Console "$data"
