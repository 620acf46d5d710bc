#!/usr/bin/env bash
# One-time machine setup for the Maven/Robolectric Android build (Debian 12).
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update
  apt-get install -y aapt android-framework-res
fi
