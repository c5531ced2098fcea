#!/usr/bin/env bash
# Builds the mod and starts the stand-in server console in run/ with the mod loaded; console lines come from standard input.
set -e
cd "$(dirname "$0")"
if ! build=$(mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt 2>&1); then
    echo "$build"
    exit 1
fi
mkdir -p run
cd run
exec java -Djava.awt.headless=true \
    -Dlog4j2.loggerContextFactory=org.apache.logging.log4j.simple.SimpleLoggerContextFactory \
    -cp "../target/classes:$(cat ../target/classpath.txt)" \
    net.minecraft.server.Main net.jaltavik.customstartinventory.CustomStartInventory
