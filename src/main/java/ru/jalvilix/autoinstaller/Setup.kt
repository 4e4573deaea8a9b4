/*
 * Reconfigures Apache on a Linux host for a site described by a vps-install.sh script in the
 * working directory. main checks the OS name and reads main_path and lar_path from that script. It
 * then rewrites apache2.conf, replaces every site config with one virtual host for the domain,
 * writes a .htaccess that routes requests into the public folder, and writes an update script.
 * Passing -https adds an SSL host on port 443 and an HTTP-to-HTTPS redirect. The first argument,
 * unless it is -https, is used as the domain name.
 */
package ru.jalvilix.autoinstaller

import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Paths

class Setup {
	companion object {
		// Sets "Require all granted" inside the <Directory /var/www/> block
		private fun changeApache2Conf() {
			val conf = Paths.get("/etc/apache2/apache2.conf")
			
			val list = Files.readAllLines(conf)
			// isFind turns true at the first Directory header, and only the first "Require all"
			// line after it is replaced. If the header is missing, the lines are written back
			// unchanged.
			var isFind = false
			for (i in 0 until list.size) {
				if (!isFind && list[i].contains("<Directory /var/www/>")) {
					isFind = true
					continue
				}
				
				if (isFind && list[i].contains("Require all")) {
					list[i] = "        Require all granted"
					break
				}
			}
			Files.write(conf, list, Charset.defaultCharset())
		}
		
		/**
		 * Deletes everything under dir but keeps dir itself. Subdirectories are emptied first
		 * because File.delete only removes empty directories.
		 */
		private fun clearDirectory(dir: File) {
			for (file in dir.listFiles()) {
				if (file.isDirectory)
					clearDirectory(file)
				file.delete()
			}
		}
		
		/**
		 * Both folders are emptied, so any other site configs are lost. The same lines are then
		 * written as a regular file into each folder, so the enabled copy is not a link. For
		 * example, the domain shop.test gives shop.test.conf in both folders.
		 */
		private fun changeConfFirstInstall(domenName: String, isSSL: Boolean) {
			val confPath = "/etc/apache2/sites-available"
			val confPathSites = "/etc/apache2/sites-enabled"
			clearDirectory(File(confPath))
			clearDirectory(File(confPathSites))
			
			val list = ArrayList<String>()
			// The 443 block points at certificate files with fixed /etc/ssl paths, and nothing
			// here checks that they exist.
			if (isSSL) {
				list.add("<VirtualHost _default_:443>")
				list.add("        SSLEngine on")
				list.add("        ServerName    $domenName")
				list.add("        SSLCertificateFile /etc/ssl/domain_name.crt")
				list.add("        SSLCertificateKeyFile /etc/ssl/private.key")
				list.add("        SSLCertificateChainFile /etc/ssl/chain.crt")
				list.add("        ServerAdmin     webmaster@$domenName")
				list.add("        DocumentRoot    /var/www/html")
				list.add("        DocumentRoot    /var/www/html")
				list.add("        DirectoryIndex  index.php index.html index.htm")
				list.add("        ErrorLog        /var/log/apache2/err.log.$domenName")
				list.add("        <Directory /var/www/html>")
				list.add("                Options Indexes FollowSymLinks")
				list.add("                AllowOverride All")
				list.add("                Require all granted")
				list.add("        </Directory>")
				list.add("</VirtualHost>")
			}
			list.add("<VirtualHost _default_:80>")
			list.add("        ServerAdmin     webmaster@$domenName")
			list.add("        ServerName      $domenName")
			list.add("        DocumentRoot    /var/www/html")
			list.add("        DirectoryIndex  index.php index.html index.htm")
			list.add("        ErrorLog        /var/log/apache2/err.log.$domenName")
			list.add("        <Directory /var/www/html>")
			list.add("              Options Indexes FollowSymLinks")
			list.add("              AllowOverride All")
			list.add("              Require all granted")
			list.add("        </Directory>")
			list.add("</VirtualHost>")
			
			Files.write(Paths.get("$confPath/$domenName.conf"), list, Charset.defaultCharset())
			Files.write(Paths.get("$confPathSites/$domenName.conf"), list, Charset.defaultCharset())
		}
		
		/**
		 * With SSL, the redirect lines come first, so a request on any port other than 443 gets a
		 * 301 to the same URI over https. With mainPath "site" and larPath "app", a request for x
		 * is rewritten to site/app/public/x.
		 */
		private fun createHtAccessHttps(isSSL: Boolean, mainPath: String, larPath: String) {
			val list = ArrayList<String>()
			if (isSSL) {
				list.add("RewriteEngine On")
				list.add("RewriteCond %{SERVER_PORT} !^443$")
				list.add("RewriteRule .* https://%{SERVER_NAME}%{REQUEST_URI} [R=301,L]")
			}
			
			list.add("<IfModule mod_rewrite.c>")
			list.add("    RewriteEngine On")
			list.add("    RewriteRule ^(.*)$ $mainPath/$larPath/public/$1 [L]")
			list.add("</IfModule>")
			
			val path = "/var/www/html/.htaccess"
			File(path).delete()
			Files.write(Paths.get(path), list, Charset.defaultCharset())
		}
		
		/**
		 * The script enters the repository folder, discards local changes and pulls. It then runs
		 * the artisan migrations and storage link inside larPath. It is not made executable here,
		 * as its first line notes.
		 */
		private fun createUpdateScript(mainPath: String, larPath: String) {
			val list = ArrayList<String>()
			list.add("# chmod +x update.sh")
			list.add("cd /var/www/html/$mainPath/")
			list.add("git reset --hard")
			list.add("git pull --all")
			list.add("cd $larPath")
			list.add("php artisan migrate")
			list.add("php artisan storage:link")
			
			val path = "/var/www/html/update.sh"
			File(path).delete()
			Files.write(Paths.get(path), list, Charset.defaultCharset())
		}
		
		@JvmStatic
		@Throws(IOException::class)
		fun main(args: Array<String>) {
			println("запуск установщика shop.example - ok.")
			// The comparison is exact, so only the os.name value "Linux" continues.
			if ("Linux" != System.getProperty("os.name")) {
				println("установщик предназначен только для запуска в линукс Ubuntu - err.")
				return
			}
			println("запуск из Linux - ok.")
			
			if (args.contains("-https"))
				println("вы запустили с параметром -https, не забудьте проверить наличие файлов сертификата /etc/ssl/domain_name.crt, /etc/ssl/private.key, /etc/ssl/chain.crt")
			else
				println("вы запустили без параметра -https")
			
			if (File("vps-install.sh").exists()) {
				var mainPath = ""
				var larPath = ""
				val lines = Files.readAllLines(Paths.get("vps-install.sh"))
				// Reads main_path="..."; and lar_path="..."; assignments from the install script
				for (line in lines) {
					if (line.startsWith("main_path")) {
						// startsWith is checked before trim, so only lines that start at column 0
						// match. For example, main_path="site"; becomes site, while a line without
						// the trailing "; keeps its closing quote.
						mainPath = line.trim().replace("main_path=\"", "").replace("\";", "")
					} else if (line.startsWith("lar_path")) {
						larPath = line.trim().replace("lar_path=\"", "").replace("\";", "")
					}
				}
				
				// Both values must be non-empty before any Apache file is touched.
				if (mainPath.isEmpty() || larPath.isEmpty()) {
					println("переменные mainPath или larPath не найдены в файле vps-install")
					return
				}
				
				changeApache2Conf()
				
				// The domain falls back to default.ru when there are no arguments or the first one
				// is -https. An -https in any position still turns on SSL.
				changeConfFirstInstall(if (args.isEmpty() || args[0] == "-https") "default.ru" else args[0], args.contains("-https"))
				
				createHtAccessHttps(args.contains("-https"), mainPath, larPath)
				createUpdateScript(mainPath, larPath)
			} else {
				println("файл vps-install не найден, работа остановлена")
			}
		}
	}
}
