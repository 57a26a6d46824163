"use strict";
var state, loaded = false, current = "home";

function $(id) { return document.getElementById(id); }
function esc(v) {
  return String(v).replace(/[&<>"']/g, function (c) {
    return "&#" + c.charCodeAt(0) + ";";
  });
}
function pad(n) { return (n < 10 ? "0" : "") + n; }
function today() {
  var d = new Date();
  return d.getFullYear() + "-" + pad(d.getMonth() + 1) + "-" + pad(d.getDate());
}
function fdate(iso) { return esc(String(iso).split("-").reverse().join("/")); }
function fnum(n) { return esc(String(n).replace(".", ",")); }
function newId() { return Date.now().toString(36) + Math.random().toString(36).slice(2, 6); }
function empty() {
  return { schema: 1, settings: { business: "", address: "", responsible: "" },
    ingredients: [], loads: [], products: [], productions: [] };
}
function byId(list, id) {
  return list.filter(function (x) { return x.id === id; })[0];
}
function isDate(s) {
  return /^\d{4}-\d\d-\d\d$/.test(s) && new Date(s + "T00:00:00Z").toISOString().slice(0, 10) === s;
}
function pos(n) { return typeof n === "number" && isFinite(n) && n > 0; }
function txt(s, max) {
  return typeof s === "string" && s.trim() !== "" && s.trim().length <= (max || 300);
}
// A product code as the label printer reads it: a whole number from 1 to 2^31 - 1.
function isCode(n) { return Number.isInteger(n) && n >= 1 && n <= 2147483647; }
function isProcesses(list) {
  return Array.isArray(list) && list.length >= 1 && list.length <= 10 &&
    list.every(function (p) { return typeof p === "string" && p.length <= 100; });
}
function val(f, name) { return f.elements[name].value.trim(); }
// Optional numbers: an empty input gives null.
function optNum(v) { return v === "" ? null : Number(v); }

function msg(text) {
  $("msg").textContent = text || "";
  $("msg").hidden = !text;
}

function valid(o) {
  return !!o && o.schema === 1 && ["ingredients", "loads", "products", "productions"].every(function (k) {
    return Array.isArray(o[k]);
  });
}
function withSettings(o) {
  o.settings = Object.assign(empty().settings, o.settings);
  return o;
}

function load() {
  var t = Android.loadState();
  loaded = false;
  msg("");
  state = empty();
  if (t.indexOf("ERROR:") === 0) {
    show("acc");
    msg(t.slice(6));
  } else if (t === "") {
    loaded = true;
  } else {
    try {
      var o = JSON.parse(t);
      if (valid(o)) { state = withSettings(o); loaded = true; }
    } catch (e) { /* reported below */ }
    if (!loaded) msg("Archivio locale non leggibile. Contatta l’assistenza.");
  }
  render();
}

// Applies fn to the state and saves it; the previous state comes back if the save fails.
function change(fn) {
  if (!loaded) { msg("Archivio non disponibile: accedi o aggiorna l’accesso."); return false; }
  var before = JSON.stringify(state);
  fn();
  var r = Android.saveState(JSON.stringify(state));
  if (r !== "ok") {
    state = JSON.parse(before);
    msg(r);
    render();
    return false;
  }
  msg("");
  render();
  return true;
}

// Same rules the label printer applies to a production record.
function check(r) {
  if (!isCode(r.productCode)) return "Codice prodotto non valido.";
  if (!txt(r.business) || !txt(r.responsible)) return "Compila ragione sociale e responsabile in Impostazioni.";
  if (!txt(r.productName) || !txt(r.outputUnit)) return "Prodotto incompleto.";
  if (!txt(r.internalLot)) return "Indica il lotto interno.";
  if (!isDate(r.productionDate) || !isDate(r.documentDate)) return "Data di produzione non valida.";
  if (!pos(r.outputQty)) return "Indica la quantità prodotta.";
  if ((r.packages !== null && !pos(r.packages)) || (r.totalWeightKg !== null && !pos(r.totalWeightKg))) return "Confezioni e peso devono essere maggiori di zero.";
  if (String(r.address).trim().length > 300 || String(r.notes).trim().length > 1000) return "Indirizzo o note troppo lunghi.";
  if (!isProcesses(r.processes)) return "Il prodotto deve avere da 1 a 10 lavorazioni.";
  if (!Array.isArray(r.ingredients) || !r.ingredients.length || r.ingredients.length > 500) return "Indica la quantità di almeno un carico usato.";
  for (var i = 0; i < r.ingredients.length; i++) {
    var g = r.ingredients[i];
    if (!txt(g.name) || !txt(g.unit) || !txt(g.lot) || !txt(g.supplier) || !isDate(g.expiry) || !pos(g.quantity)) {
      return "Dati incompleti per l’ingrediente " + g.name + ".";
    }
  }
  return "";
}

function show(id) {
  document.querySelectorAll("section").forEach(function (s) { s.hidden = s.id !== id; });
  document.querySelectorAll("form.add").forEach(function (f) { f.hidden = true; });
  current = id;
  msg("");
  if (id === "set") {
    var f = $("fSet");
    ["business", "address", "responsible"].forEach(function (k) { f.elements[k].value = state.settings[k]; });
  }
  if (id === "acc") renderAccount();
  window.scrollTo(0, 0);
}

function options(list, label) {
  return list.map(function (x) {
    return "<option value=\"" + esc(x.id) + "\">" + esc(label(x)) + "</option>";
  }).join("");
}

function openForm(id) {
  var f = $(id);
  f.reset();
  if (id === "fProd") {
    f.elements.product.innerHTML = options(state.products, function (p) { return p.code + " · " + p.name; });
    f.elements.date.value = today();
    $("prodLoads").innerHTML = state.loads.map(function (l) {
      var g = byId(state.ingredients, l.ingredientId) || {};
      return "<label>" + esc(g.name) + " · lotto " + esc(l.lot) + " · " + esc(l.supplier) + " · scad. " + fdate(l.expiry) +
        " (" + esc(g.unit) + ")<input type=\"number\" step=\"any\" min=\"0\" data-load=\"" + esc(l.id) + "\"></label>";
    }).join("") || "<p>Nessun carico registrato.</p>";
  }
  if (id === "fLoad") {
    f.elements.ingredient.innerHTML = options(state.ingredients, function (g) { return g.name; });
    f.elements.date.value = today();
  }
  f.hidden = false;
  msg("");
}

function item(html, buttons) {
  return "<div class=\"it\">" + html + "<br>" + buttons + "</div>";
}
function btn(a, id, label, cls) {
  return "<button" + (cls ? " class=\"" + cls + "\"" : "") + " data-a=\"" + a + "\" data-id=\"" + esc(id) + "\">" + label + "</button>";
}

function render() {
  $("ingrList").innerHTML = state.ingredients.map(function (g) {
    return item("<b>" + esc(g.name) + "</b> <small>" + esc(g.unit) + "</small>", btn("delIngr", g.id, "Elimina", "d"));
  }).join("");
  $("loadList").innerHTML = state.loads.slice().reverse().map(function (l) {
    var g = byId(state.ingredients, l.ingredientId) || {};
    return item("<b>" + esc(g.name) + "</b> · lotto " + esc(l.lot) + " · " + esc(l.supplier) +
      "<br><small>Scadenza " + fdate(l.expiry) + " · " + fnum(l.quantity) + " " + esc(g.unit) + " · arrivo " + fdate(l.date) + "</small>",
      btn("delLoad", l.id, "Elimina", "d"));
  }).join("");
  $("prdList").innerHTML = state.products.map(function (p) {
    return item("<b>" + esc(p.code) + " · " + esc(p.name) + "</b> <small>" + esc(p.unit) + "</small><br><small>" +
      esc(p.processes.join(" · ")) + "</small>", btn("delPrd", p.id, "Elimina", "d"));
  }).join("");
  $("prodList").innerHTML = state.productions.slice().reverse().map(function (r) {
    var head = "<b>" + esc(r.productName) + "</b> · lotto " + esc(r.internalLot) + "<br><small>Produzione " + fdate(r.productionDate) +
      " · " + fnum(r.outputQty) + " " + esc(r.outputUnit) + " · " + (r.status === "confirmed" ? "confermata il " + fdate(r.documentDate) : "bozza") + "</small>";
    return item(head, r.status === "confirmed"
      ? btn("print", r.id, "Stampa scheda") + btn("usb", r.id, "Etichette USB 54 × 101", "s") + btn("usbSheet", r.id, "Scheda USB 104 × 159", "s")
      : btn("confirm", r.id, "Conferma") + btn("delProd", r.id, "Elimina", "d"));
  }).join("");
}

function renderAccount() {
  var s = {};
  try { s = JSON.parse(Android.accountSnapshot()) || {}; } catch (e) { /* shown as signed out */ }
  $("accInfo").innerHTML = (s.email ? "Accesso: <b>" + esc(s.email) + "</b>" : "Nessun account collegato.") +
    (s.signedIn && !s.canWrite ? "<br>Accesso in sola consultazione." : "");
}

function sheet(r) {
  var rows = r.ingredients.map(function (g) {
    return "<tr><td>" + esc(g.name) + "</td><td>" + fnum(g.quantity) + " " + esc(g.unit) + "</td><td>" + esc(g.lot) +
      "</td><td>" + esc(g.supplier) + "</td><td>" + fdate(g.expiry) + "</td></tr>";
  }).join("");
  return "<!doctype html><html lang=\"it\"><head><meta charset=\"utf-8\"><title>Scheda di produzione</title><style>" +
    "@page{size:A4 landscape;margin:10mm}body{font:11pt sans-serif;color:#000}h1{font-size:16pt;margin:0 0 3mm}" +
    "table{width:100%;border-collapse:collapse;margin:3mm 0}th,td{border:1px solid #000;padding:1.5mm;text-align:left}" +
    "p{margin:2mm 0}.f{margin-top:12mm}</style></head><body>" +
    "<h1>Scheda di produzione · lotto interno</h1>" +
    "<p><b>" + esc(r.business) + "</b>" + (r.address ? "<br>" + esc(r.address) : "") + "</p>" +
    "<p>Prodotto: <b>" + esc(r.productName) + "</b> · codice " + esc(r.productCode) + "<br>Lotto: <b>" + esc(r.internalLot) + "</b>" +
    "<br>Data di produzione: " + fdate(r.productionDate) + " · Data scheda: " + fdate(r.documentDate) +
    "<br>Quantità prodotta: " + fnum(r.outputQty) + " " + esc(r.outputUnit) +
    " · Confezioni: " + (r.packages === null ? "—" : fnum(r.packages)) +
    " · Peso totale: " + (r.totalWeightKg === null ? "—" : fnum(r.totalWeightKg) + " kg") + "</p>" +
    "<table><tr><th>Ingrediente</th><th>Quantità</th><th>Lotto materia prima</th><th>Fornitore</th><th>Scadenza</th></tr>" + rows + "</table>" +
    "<p>Trattamenti: " + esc(r.processes.join(" · ")) + "</p><p>Responsabile: " + esc(r.responsible) + "</p>" +
    (r.notes ? "<p>Note: " + esc(r.notes) + "</p>" : "") +
    "<p class=\"f\">Firma del responsabile: ________________________________</p></body></html>";
}

function account(payload) { Android.accountRequest(JSON.stringify(payload)); }

var actions = {
  go: show,
  open: openForm,
  close: function () { document.querySelectorAll("form.add").forEach(function (f) { f.hidden = true; }); },
  delIngr: function (id) {
    if (state.loads.some(function (l) { return l.ingredientId === id; })) return msg("Ingrediente usato in un carico: elimina prima il carico.");
    if (confirm("Eliminare l’ingrediente?")) change(function () { state.ingredients = state.ingredients.filter(function (x) { return x.id !== id; }); });
  },
  delLoad: function (id) {
    if (confirm("Eliminare il carico?")) change(function () { state.loads = state.loads.filter(function (x) { return x.id !== id; }); });
  },
  delPrd: function (id) {
    if (confirm("Eliminare il prodotto?")) change(function () { state.products = state.products.filter(function (x) { return x.id !== id; }); });
  },
  delProd: function (id) {
    if (confirm("Eliminare la bozza?")) change(function () { state.productions = state.productions.filter(function (x) { return x.id !== id; }); });
  },
  confirm: function (id) {
    var s = state.settings, r = Object.assign({}, byId(state.productions, id), {
      status: "confirmed", documentDate: today(),
      business: s.business.trim(), address: s.address.trim(), responsible: s.responsible.trim() });
    var e = check(r);
    if (e) return msg(e);
    if (confirm("Confermare la produzione? Non sarà più modificabile.")) {
      change(function () { state.productions = state.productions.map(function (x) { return x.id === id ? r : x; }); });
    }
  },
  print: function (id) {
    var r = byId(state.productions, id);
    Android.printDocument(sheet(r), "Scheda " + r.productName + " lotto " + r.internalLot);
  },
  usb: function (id) { Android.openUsbLabels(JSON.stringify(byId(state.productions, id)), "54x101"); },
  usbSheet: function (id) { Android.openUsbLabels(JSON.stringify(byId(state.productions, id)), "104x159"); },
  account: function (action) { account({ action: action }); },
  support: function () { Android.openAccountSupport(); },
  export: function () { Android.exportBackup(JSON.stringify(state), "tracciaiq-" + today() + ".json"); },
  import: function () { Android.importBackup(); },
  printSettings: function () { Android.openPrintSettings(); },
  usbTest: function () { Android.openUsbLabels(null, "54x101"); }
};

var forms = {
  fSet: function (f) {
    change(function () { state.settings = { business: val(f, "business"), address: val(f, "address"), responsible: val(f, "responsible") }; }) &&
      msg("Impostazioni salvate.");
  },
  fIngr: function (f) {
    var g = { id: newId(), name: val(f, "name"), unit: val(f, "unit") };
    if (!g.name || !g.unit) return msg("Indica nome e unità di misura.");
    if (change(function () { state.ingredients.push(g); })) f.hidden = true;
  },
  fLoad: function (f) {
    var l = { id: newId(), ingredientId: val(f, "ingredient"), lot: val(f, "lot"), supplier: val(f, "supplier"),
      expiry: val(f, "expiry"), quantity: Number(val(f, "qty")), date: val(f, "date") };
    if (!l.ingredientId) return msg("Registra prima un ingrediente.");
    if (!l.lot || !l.supplier) return msg("Indica lotto e fornitore.");
    if (!isDate(l.expiry) || !isDate(l.date)) return msg("Indica scadenza e data di arrivo.");
    if (!pos(l.quantity)) return msg("La quantità deve essere maggiore di zero.");
    if (change(function () { state.loads.push(l); })) f.hidden = true;
  },
  fPrd: function (f) {
    var p = { id: newId(), code: Number(val(f, "code")), name: val(f, "name"), unit: val(f, "unit"),
      processes: val(f, "processes").split("\n").map(function (x) { return x.trim(); }).filter(Boolean) };
    if (!isCode(p.code)) return msg("Il codice deve essere un numero intero maggiore di zero.");
    if (!p.name || !p.unit) return msg("Indica nome e unità di misura.");
    if (!isProcesses(p.processes)) {
      return msg("Indica da 1 a 10 lavorazioni, una per riga, di al massimo 100 caratteri.");
    }
    if (change(function () { state.products.push(p); })) f.hidden = true;
  },
  fProd: function (f) {
    var p = byId(state.products, val(f, "product")), s = state.settings;
    if (!p) return msg("Registra prima un prodotto.");
    var ingredients = [];
    f.querySelectorAll("[data-load]").forEach(function (input) {
      if (input.value.trim() === "") return;
      var l = byId(state.loads, input.dataset.load), g = byId(state.ingredients, l.ingredientId) || {};
      ingredients.push({ name: g.name, quantity: Number(input.value), unit: g.unit, lot: l.lot, supplier: l.supplier, expiry: l.expiry });
    });
    var r = { id: newId(), version: 1, status: "draft", productCode: p.code, productName: p.name,
      internalLot: val(f, "lot"), productionDate: val(f, "date"), documentDate: today(),
      outputQty: Number(val(f, "qty")), outputUnit: p.unit,
      packages: optNum(val(f, "packages")), totalWeightKg: optNum(val(f, "weight")),
      processes: p.processes.slice(), notes: val(f, "notes"),
      business: s.business.trim(), address: s.address.trim(), responsible: s.responsible.trim(), ingredients: ingredients };
    var e = check(r);
    if (e) return msg(e);
    if (change(function () { state.productions.push(r); })) f.hidden = true;
  },
  fLogin: function (f) {
    account({ action: "login", email: val(f, "email"), password: f.elements.password.value });
    f.elements.password.value = "";
  }
};

document.addEventListener("click", function (e) {
  var b = e.target.closest("[data-a]");
  if (b) { e.preventDefault(); actions[b.dataset.a](b.dataset.id); }
});
document.addEventListener("submit", function (e) {
  e.preventDefault();
  forms[e.target.id](e.target);
});

window.onAccountResult = function (status, body) {
  load();
  renderAccount();
  if (status === "error") msg((body && body.error) || "Operazione non riuscita.");
};

window.receiveBackup = function (text) {
  var o;
  try { o = JSON.parse(text); } catch (e) { o = null; }
  if (!valid(o)) return msg("File non valido: non è una copia di TracciaIQ.");
  if (!confirm("Sostituire tutti i dati con la copia importata?")) return;
  var r = Android.saveState(JSON.stringify(withSettings(o)));
  if (r !== "ok") return msg(r);
  state = o;
  loaded = true;
  render();
  msg("Copia importata.");
};

window.appBack = function () {
  var open = document.querySelector("section:not([hidden]) form.add:not([hidden])");
  if (open) { open.hidden = true; return true; }
  if (current !== "home") { show("home"); return true; }
  return false;
};

load();
