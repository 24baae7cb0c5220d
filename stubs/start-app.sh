#!/usr/bin/env bash
# Starts the app under Robolectric as the launcher would (see README): the stand-ins it reaches
# (the CUE server replacement and Debian's mosquitto) are started by the start program itself.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
