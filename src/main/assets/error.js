// Shared by the error pages, each loaded as <page>.html?site_url=<address>, some with "&gm=<0|1>".
// The address follows "site_url=" unencoded, so it may hold its own "?" and "&"; a "&gm=" tail
// is not part of it.
var q = location.search.substring(1);
var i = q.indexOf("site_url=");
var site = i < 0 ? "" : q.substring(i + 9).replace(/&gm=[01]$/, "");
document.getElementById("site").textContent = site;
var reload = document.getElementById("reload");
if (site && !/^(javascript|data):/i.test(site)) { reload.href = site; } else { reload.style.display = "none"; }
