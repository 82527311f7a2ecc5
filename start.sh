#!/usr/bin/env bash
# Runs the app under Robolectric (src/test/java/Start.java): ./start.sh REFERRER [ATTRIBUTES_JSON]
exec mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false "-Dreferrer=${1:-}" "-Dattributes=${2:-}"
