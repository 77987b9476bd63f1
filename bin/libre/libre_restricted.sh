#!/bin/sh
# Usage: libre_restricted.sh <LibreOffice binary> <input> <output folder>
exec "$1" --headless --convert-to pdf --outdir "$3" "$2"
