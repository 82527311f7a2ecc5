#!/usr/bin/env bash
# Runs the app under Robolectric (src/test/java/Start.java): ./start.sh REFERRER [ATTRIBUTES_JSON, {} by default]
attributes=${2:-'{}'}
exec mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false "-Dreferrer=${1:-}" "-Dattributes=$attributes"
