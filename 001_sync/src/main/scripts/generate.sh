#!/bin/sh
# Runs the code generators into an output folder (default 001_sync/target/generated):
#   OUT/queries  the statement classes of every query maker in db/queries (QueriesMake and the
#                *Make programs beside it, with DeleteUserQueryCaller and DeleteDeviceQueryCaller)
#   OUT/schema   the DDL statement classes and callers of CreateTableMake and MigrationTableMake
#   OUT/ddl      the SQL scripts of DDLMake in DB2, SQLSERVER, AS400, SCN, MYSQL and BVT/DB2
# The generators write into the folder they run in. The classes in the source tree were edited
# after they were generated (comments, layout, some ResultRow classes extend product classes),
# so take from OUT only the classes the tree lacks; the last lines printed name them.
#
# usage: 001_sync/src/main/scripts/generate.sh [OUT]
# DDLMake reads the schema version through the product's Configuration, so it runs on the built
# product: 001_sync/target/classes after mvn -B install, or the folder named by PRODUCT_CLASSES.
set -e
root=$(cd "$(dirname "$0")/../../../.." && pwd)
src=$root/001_sync/src/main/java/com/pelrara/sync/db
out=${1:-$root/001_sync/target/generated}
product=${PRODUCT_CLASSES:-$root/001_sync/target/classes}
mkdir -p "$out"
out=$(cd "$out" && pwd)
classes=$out/classes
rm -rf "$classes" "$out/queries" "$out/schema" "$out/ddl"
mkdir -p "$classes" "$out/queries" "$out/schema"

# the generators compile on their own: AbstractMaker, SqlMangler and the makers
javac -nowarn -encoding UTF-8 -d "$classes" "$src"/queries/AbstractMaker.java "$src"/queries/SqlMangler.java \
    "$src"/queries/*Make.java "$src"/schemamake/AbstractCreateTableMake.java \
    "$src"/schemamake/LegacyMigrationTableMake.java "$src"/schemamake/DefraggerMake.java \
    "$src"/schemamake/IndexCheckerMake.java "$src"/schemamake/CreateTableMake.java \
    "$src"/schemamake/MigrationTableMake.java

cd "$out/queries"
for f in $(grep -l "static void main" "$src"/queries/*Make.java); do
    java -cp "$classes" com.pelrara.sync.db.queries.$(basename "$f" .java)
done

cd "$out/schema"
java -cp "$classes" com.pelrara.sync.db.schemamake.CreateTableMake
java -cp "$classes" com.pelrara.sync.db.schemamake.MigrationTableMake

if [ -f "$product/com/pelrara/sync/db/schemamake/DDLMake.class" ]; then
    mkdir -p "$out/ddl/DB2" "$out/ddl/SQLSERVER" "$out/ddl/AS400" "$out/ddl/SCN" "$out/ddl/MYSQL" "$out/ddl/BVT/DB2"
    cd "$out/ddl"
    java -cp "$classes:$product" com.pelrara.sync.db.schemamake.DDLMake
else
    echo "DDLMake not run: it needs the built product in $product (or PRODUCT_CLASSES)"
fi

for d in queries schema; do
    for f in "$out/$d"/*.java; do
        [ -e "$src/$d/$(basename "$f")" ] || echo "not in the source tree: $d/$(basename "$f")"
    done
done
