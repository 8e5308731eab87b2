// Shared by the error pages, each loaded as <page>.html?site_url=<address>, some with "&gm=<0|1>".
// The address follows "site_url=" unencoded, so it may hold its own "?" and "&"; on a page that
// tells of Ghost Mode, "&gm=" ends it.
var q = location.search.substring(1);
var i = q.indexOf("site_url=");
var site = i < 0 ? "" : q.substring(i + 9);
var ghost = document.getElementById("ghost");
var g = ghost ? site.lastIndexOf("&gm=") : -1;
if (g >= 0) {
    if (site.substring(g + 4) === "1") { ghost.style.display = "block"; }
    site = site.substring(0, g);
}
document.getElementById("site").textContent = site;
var reload = document.getElementById("reload");
if (site && !/^(javascript|data):/i.test(site)) { reload.href = site; } else { reload.style.display = "none"; }
