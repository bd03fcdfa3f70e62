#!/usr/bin/env bash
# Installs MariaDB with apt-get, starts it, creates the database cfdicorasa and the user corasa/corasa (all rights on
# it, over TCP at 127.0.0.1:3306) and loads the schema src/main/resources/sql/mysql.sql. Run as root.
set -euo pipefail
cd "$(dirname "$0")/.."
export DEBIAN_FRONTEND=noninteractive
if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
  apt-get update -qq
  apt-get install -y -qq mariadb-server mariadb-client > /dev/null
fi
if ! mariadb -e 'SELECT 1' >/dev/null 2>&1; then
  service mariadb start >/dev/null 2>&1 || (mysqld_safe >/tmp/mysqld_safe.log 2>&1 &)
  for i in $(seq 1 60); do mariadb -e 'SELECT 1' >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS cfdicorasa CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'corasa'@'localhost' IDENTIFIED BY 'corasa';
CREATE USER IF NOT EXISTS 'corasa'@'127.0.0.1' IDENTIFIED BY 'corasa';
CREATE USER IF NOT EXISTS 'corasa'@'%' IDENTIFIED BY 'corasa';
GRANT ALL PRIVILEGES ON cfdicorasa.* TO 'corasa'@'localhost', 'corasa'@'127.0.0.1', 'corasa'@'%';
FLUSH PRIVILEGES;
SQL
mariadb cfdicorasa < src/main/resources/sql/mysql.sql
echo "MariaDB listo: cfdicorasa en 127.0.0.1:3306 (corasa/corasa)"
