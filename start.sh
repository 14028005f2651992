#!/bin/bash
# Starts DG Mobile in Robolectric against the stand-in DrateBex server: bash start.sh [username password]
cd "$(dirname "$0")" && mvn -q -B test -Dtest=Start -Dstart.user="$1" -Dstart.password="$2"
