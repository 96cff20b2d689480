#!/usr/bin/env python3
"""Backend stand-in for the salon app.

The app's real REST backend can't be had here, so this server takes its place for development and
tests. It was written from the app's own HTTP calls (the Api class) and its @Serializable classes,
whose property names are the JSON keys. Everything lives in memory: the seed in datos.json (next to
this file) is loaded at start and every change is lost when the process ends.

    python3 stubs/servidor.py [port]        (default 8080; listens on 127.0.0.1, paths under /v1)

Seeded accounts (datos.json): duena@salon.test / duena-12345 (owner of two salons), ana@salon.test /
ana-1234567 (staff), lucia@salon.test / lucia-12345 (client); one-time code codigoDePrueba_0123456789abcdef0.

Errors are HTTP 4xx with {"error": "<code>"}, using the codes the app knows (mensajeDeError).
Stand-in-only endpoints: POST /v1/auth/codigos (a one-time sign-in code for the caller),
PUT /v1/app/version (replace the version answer), POST /v1/_reiniciar (back to the seed), GET /v1/fotos/<name> (uploaded photos),
GET /v1/publico/catalogo/<id> and GET /v1/publico/cita/<token> (the pages behind the links it hands out).
"""
import datetime as dt
import json
import os
import re
import secrets
import sys
import threading
import traceback
import unicodedata
import uuid
from html import escape
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

AQUI = os.path.dirname(os.path.abspath(__file__))
TABLAS = ["salones", "usuarios", "miembros", "clientas", "servicios", "citas", "cobros", "cancelaciones",
          "propuestas", "calificaciones", "gastos", "pagos", "mis_gastos", "incidencias", "reglamentos",
          "respuestas_reglamento", "eventos_regla", "hilos", "mensajes", "pendientes", "avisos", "insumos",
          "proveedores", "compras", "cursos", "progreso", "codigos", "tokens"]
DB = {t: {} for t in TABLAS}
SIG = {}
CONF = {}
FOTOS = {}        # name -> (content type, bytes, id_salon)
INTENTOS = {}     # email -> [datetime of failed logins]
LOCK = threading.Lock()
YO = {"uid": None, "sid": None, "host": "127.0.0.1"}   # who is asking (requests run one at a time)

METODOS = ["efectivo", "tarjeta", "transferencia", "mercadopago"]
ESTADOS_CITA = ["agendada", "confirmada", "en_curso", "atendida", "cancelada", "no_vino"]
TIPOS_INC = ["falta", "retardo", "salida_temprano", "permiso", "vacaciones", "incapacidad", "amonestacion",
             "reconocimiento", "otro"]
SOLICITABLES = ["permiso", "vacaciones", "incapacidad"]
CON_NOTA = ["amonestacion", "reconocimiento", "otro"]
CADENCIAS = {"una_vez": 0, "diario": 1, "semanal": 7, "quincenal": 15, "mensual": 30}
CONCEPTOS_PAGO = ["comision", "sueldo", "propinas", "ajuste", "renta_recibida"]
PERMISOS_ROL = {"dueno": ["gestion", "atiende", "finanzas"], "encargada": ["gestion", "atiende"],
                "recepcion": ["gestion"], "colaborador": ["atiende"]}
DIAS = ["lun", "mar", "mié", "jue", "vie", "sáb", "dom"]

class Err(Exception):
    def __init__(self, status, code):
        super().__init__(code)
        self.status, self.code = status, code

def falla(status, code):
    raise Err(status, code)

# ---------------------------------------------------------------- time
def ahora(): return dt.datetime.now().replace(microsecond=0)

def hoy(): return dt.date.today()

def dt_de(s):
    """ISO date-time as the app may send it (seconds, fraction, Z or offset optional) -> local naive."""
    if not isinstance(s, str) or not s.strip(): falla(400, "fecha_invalida")
    s = s.strip().replace(" ", "T")
    if s.endswith("Z"): s = s[:-1] + "+00:00"
    try:
        d = dt.datetime.fromisoformat(s)
    except ValueError:
        falla(400, "fecha_invalida")
    if d.tzinfo is not None: d = d.astimezone().replace(tzinfo=None)
    return d.replace(microsecond=0)

def fecha_de(s):
    try:
        return dt.date.fromisoformat(str(s)[:10])
    except ValueError:
        falla(400, "fecha_invalida")

def iso(d): return d.isoformat() if d is not None else None

def rango(ctx, defecto="mes"):
    """desde/hasta from the query (inclusive dates); by default this month up to today."""
    h = hoy()
    desde = fecha_de(ctx.q("desde")) if ctx.q("desde") else (h.replace(day=1) if defecto == "mes" else h - dt.timedelta(days=29))
    hasta = fecha_de(ctx.q("hasta")) if ctx.q("hasta") else h
    if hasta < desde: falla(400, "fechas_invertidas")
    return desde, hasta

def en(s, desde, hasta): return s is not None and desde <= fecha_de(s) <= hasta

# ---------------------------------------------------------------- store
def nuevo(tabla, **campos):
    SIG[tabla] = SIG.get(tabla, 0) + 1
    r = dict(campos, id=SIG[tabla])
    DB[tabla][r["id"]] = r
    return r

def filas(tabla, **f): return [r for r in DB[tabla].values() if all(r.get(k) == v for k, v in f.items())]

def fila(tabla, id_, **f):
    r = DB[tabla].get(id_)
    if r is None or any(r.get(k) != v for k, v in f.items()): falla(404, "no_encontrado")
    return r

REL = re.compile(r"^hoy([+-]\d+)?(?:T(\d\d:\d\d))?$")

def resolver(v):
    if isinstance(v, dict): return {k: resolver(x) for k, x in v.items()}
    if isinstance(v, list): return [resolver(x) for x in v]
    if isinstance(v, str):
        m = REL.match(v)
        if m:
            d = hoy() + dt.timedelta(days=int(m.group(1) or 0))
            return f"{d.isoformat()}T{m.group(2)}:00" if m.group(2) else d.isoformat()
    return v

def cargar(ruta):
    with open(ruta, encoding="utf-8") as f:
        datos = resolver(json.load(f))
    for t in TABLAS:
        for r in datos.pop(t, []): DB[t][r["id"]] = r
        SIG[t] = max(DB[t], default=0)
    CONF.update(datos)
    for c in DB["citas"].values():
        c.setdefault("fin", iso(dt_de(c["inicio"]) + dt.timedelta(minutes=c.get("duracion_min") or 60)))
        c.setdefault("recordatorio_enviado", None)
        c.setdefault("clave", secrets.token_urlsafe(12))
    for c in DB["cobros"].values():
        if "comision" not in c:
            c.update(reparto(c["id_salon"], c.get("id_colaborador"), c["monto"], c.get("propina", 0), c.get("id_servicio")))

# ---------------------------------------------------------------- small helpers
def txt(d, k):
    v = d.get(k) if isinstance(d, dict) else None
    if v is None: return None
    if not isinstance(v, str): falla(400, "falta_campo")
    return v.strip() or None

def requerido(d, k):
    v = txt(d, k)
    if v is None: falla(400, "falta_campo")
    return v

def num(d, k, defecto=None):
    v = d.get(k, defecto) if isinstance(d, dict) else defecto
    if v is None: return None
    if isinstance(v, bool) or not isinstance(v, (int, float)): falla(400, "falta_campo")
    return float(v)

def entero(d, k):
    v = d.get(k) if isinstance(d, dict) else None
    if v is None: return None
    if isinstance(v, bool) or not isinstance(v, (int, float)): falla(400, "falta_campo")
    return int(v)

def booleano(d, k, defecto=False):
    v = d.get(k, defecto) if isinstance(d, dict) else defecto
    return bool(v) if v is not None else defecto

def r2(x): return round(float(x or 0), 2)

def digitos(s): return re.sub(r"\D", "", s or "")

def email_valido(e): return bool(e) and re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", e) is not None

def plano(s):
    s = unicodedata.normalize("NFD", (s or "").lower())
    return "".join(ch for ch in s if unicodedata.category(ch) != "Mn")

def pct(a, b): return round((a - b) / b * 100) if b > 0 else None

def url_publica(ruta): return f"http://{YO['host']}/v1/{ruta}"

def ok(**extra): return dict({"ok": True}, **extra)

# ---------------------------------------------------------------- people and salons
def miembro(uid, sid):
    return next((m for m in DB["miembros"].values() if m["id_usuario"] == uid and m["id_salon"] == sid), None)

def miembros_salon(sid, staff=True):
    ms = [m for m in DB["miembros"].values() if m["id_salon"] == sid]
    return [m for m in ms if (m["rol"] != "cliente") == staff]

def usuario_de(uid): return DB["usuarios"].get(uid)

def ref_u(uid):
    u = usuario_de(uid) if uid else None
    if not uid: return None
    return {"id": uid, "nombre": u["nombre"] if u else "Sin nombre", "foto": u.get("foto") if u else None}

def ref_serv(id_servicio):
    s = DB["servicios"].get(id_servicio) if id_servicio else None
    return {"id": s["id"], "nombre": s["nombre"]} if s else None

def visible(c):
    """A private client shows her contact data only to the person she belongs to."""
    return not c.get("privada") or c.get("id_colaborador") == YO["uid"]

def ref_clienta(cid):
    c = DB["clientas"].get(cid) if cid else None
    if not c: return None
    return {"id": c["id"], "nombre": c["nombre"], "telefono": c.get("telefono") if visible(c) else None}

def plan_de(s):
    p = s.get("prueba")
    if p and p["hasta"] >= iso(hoy()): return catalogo(p["plan"]), p
    return catalogo(s["plan"]), None

def catalogo(clave): return next((p for p in CONF["planes"] if p["clave"] == clave), CONF["planes"][0])

def rango_plan(clave): return next((i for i, p in enumerate(CONF["planes"]) if p["clave"] == clave), -1)

def espacio_mb(sid): return sum(len(b) for _, b, s in FOTOS.values() if s == sid) / (1024 * 1024)

def j_salon(s):
    if not s: return None
    return {"id": s["id"], "nombre": s["nombre"], "giro": s["giro"], "logo": s.get("logo"), "telefono": s.get("telefono"),
            "tema": s["tema"], "plan": plan_de(s)[0]["clave"], "mascota": s["mascota"]}

def j_plan_info(s):
    p, prueba = plan_de(s)
    usadas = len(filas("clientas", id_salon=s["id"]))
    info = {"clave": p["clave"], "nombre": p["nombre"], "bloqueos": p.get("bloqueos") or {},
            "clientas": {"usadas": usadas, "limite": p["limite_clientas"]} if p.get("limite_clientas") else None,
            "espacio": {"usado_mb": round(espacio_mb(s["id"]), 2), "limite_mb": int(p.get("limite_mb") or 0)},
            "en_prueba": prueba is not None, "prueba_hasta": prueba["hasta"] if prueba else None,
            "dias_restantes": (fecha_de(prueba["hasta"]) - hoy()).days if prueba else None}
    return info

def j_usuario(u):
    m = miembro(u["id"], u.get("salon_actual"))
    s = DB["salones"].get(m["id_salon"]) if m else None
    ctxs = [{"modo": "salon", "rol": x["rol"], "salon": j_salon(DB["salones"].get(x["id_salon"]))}
            for x in DB["miembros"].values() if x["id_usuario"] == u["id"]]
    return {"id": u["id"], "nombre": u["nombre"], "email": u["email"], "rol": m["rol"] if m else "colaborador",
            "salon": j_salon(s), "modo": "salon", "contextos": ctxs, "permisos": list(m["permisos"]) if m else [],
            "foto": u.get("foto"), "plan": j_plan_info(s) if s else None}

def acuerdo_base(tipo="comision"):
    return {"tipo": tipo, "comision_pct": 0.0 if tipo == "dueno" else 40.0, "base_comision": "total", "sueldo": 0.0,
            "renta": 0.0, "periodo": "quincenal", "propina_pct": 100.0, "cupo_privadas": 0, "vigente_desde": iso(hoy())}

def j_acuerdo(a):
    a = dict(acuerdo_base(), **(a or {}))
    return {"tipo": a["tipo"], "comision_pct": float(a["comision_pct"]), "base_comision": a["base_comision"],
            "sueldo": float(a["sueldo"]), "renta": float(a["renta"]), "periodo": a["periodo"],
            "propina_pct": float(a["propina_pct"]), "cupo_privadas": int(a.get("cupo_privadas") or 0),
            "color": a.get("color"), "atiende": a.get("atiende", True), "cobra": a.get("cobra", "salon"),
            "cuota_cobro": float(a.get("cuota_cobro", 0)), "pct_salon": float(a.get("pct_salon", 0)),
            "modo_cargo": a.get("modo_cargo", "suma"), "insumos_salon": a.get("insumos_salon", False),
            "vigente_desde": a.get("vigente_desde")}

def reparto(sid, uid, monto, propina, id_servicio):
    """Commission and tip share of one charge, from the agreement of whoever attended."""
    m = miembro(uid, sid) if uid else None
    a = j_acuerdo(m.get("acuerdo")) if m else None
    if not a: return {"comision": None, "propina_colab": None, "cobrado_por": "salon"}
    base = monto
    if a["base_comision"] == "neto" and id_servicio in DB["servicios"]:
        base -= DB["servicios"][id_servicio].get("costo_insumos") or 0
    com = max(base, 0) * a["comision_pct"] / 100 if a["tipo"] in ("comision", "mixto") else 0
    return {"comision": r2(com), "propina_colab": r2((propina or 0) * a["propina_pct"] / 100), "cobrado_por": a["cobra"]}

def generar_codigo(uid, minutos=10):
    c = nuevo("codigos", codigo=secrets.token_urlsafe(24), id_usuario=uid,
              vence=iso(ahora() + dt.timedelta(minutes=minutos)), usado=False)
    return c["codigo"]

def sesion(uid, dispositivo=""):
    t = nuevo("tokens", token=secrets.token_urlsafe(32), id_usuario=uid, dispositivo=dispositivo, creado=iso(ahora()))
    return {"token": t["token"], "usuario": j_usuario(DB["usuarios"][uid])}

# ---------------------------------------------------------------- request context
class Ctx:
    def __init__(self, metodo, ruta, query, crudo, ctype, token):
        self.metodo, self.ruta, self.crudo, self.ctype, self.token = metodo, ruta, crudo, ctype, token
        self.query = {k: v[-1] for k, v in query.items()}
        self.params, self.cuerpo = [], {}
        self.u = self.m = self.s = None
    def q(self, k):
        v = self.query.get(k)
        return v if v not in (None, "") else None

    @property
    def uid(self): return self.u["id"]
    @property
    def sid(self): return self.s["id"]
    def tiene(self, p): return p in self.m["permisos"]

    def exige(self, *permisos):
        if not any(self.tiene(p) for p in permisos): falla(403, "sin_permiso")

def parsear_cuerpo(ctx):
    if not ctx.crudo or (ctx.ctype and "json" not in ctx.ctype): return
    try:
        v = json.loads(ctx.crudo.decode("utf-8"))
    except (ValueError, UnicodeDecodeError):
        falla(400, "json_invalido")
    ctx.cuerpo = v if isinstance(v, dict) else {}

# ---------------------------------------------------------------- auth
def login(ctx):
    b = ctx.cuerpo
    email = (txt(b, "email") or "").lower()
    pw = b.get("password") or ""
    recientes = [t for t in INTENTOS.get(email, []) if t > ahora() - dt.timedelta(minutes=15)]
    if len(recientes) >= 5: falla(429, "demasiados_intentos")
    u = next((x for x in DB["usuarios"].values() if x["email"].lower() == email), None)
    if not u or u["password"] != pw:
        INTENTOS[email] = recientes + [ahora()]
        falla(401, "credenciales")
    INTENTOS.pop(email, None)
    return entrar(u, txt(b, "dispositivo") or "")

def entrar(u, dispositivo):
    ms = [m for m in DB["miembros"].values() if m["id_usuario"] == u["id"]]
    if not ms: falla(403, "sin_salon")
    if not miembro(u["id"], u.get("salon_actual")): u["salon_actual"] = ms[0]["id_salon"]
    return sesion(u["id"], dispositivo)

def registro(ctx):
    b = ctx.cuerpo
    nombre, salon, email = requerido(b, "nombre"), requerido(b, "salon"), (txt(b, "email") or "").lower()
    pw, tel = b.get("password") or "", txt(b, "telefono")
    if not email_valido(email): falla(400, "email_invalido")
    if any(u["email"].lower() == email for u in DB["usuarios"].values()): falla(409, "email_registrado")
    if len(pw) < 10: falla(400, "password_corta")
    if tel is not None and not 7 <= len(digitos(tel)) <= 16: falla(400, "telefono_invalido")
    if not booleano(b, "acepto", False): falla(400, "falta_aceptar")
    giros = [g for g in (b.get("giros") or []) if isinstance(g, str) and g.strip()] or ["estetica"]
    s = nuevo("salones", nombre=salon, giro=giros[0], giros=giros, telefono=tel, tema=CONF["temas"][0],
              plan=CONF["planes"][0]["clave"], mascota="bravi", logo=None, prueba=None)
    u = nuevo("usuarios", nombre=nombre, email=email, password=pw, foto=None, salon_actual=s["id"])
    permisos = ["gestion", "atiende", "finanzas"] if booleano(b, "atiende", True) else ["gestion", "finanzas"]
    nuevo("miembros", id_usuario=u["id"], id_salon=s["id"], rol="dueno", permisos=permisos, acuerdo=acuerdo_base("dueno"))
    return sesion(u["id"], txt(b, "dispositivo") or "")

def canjear(ctx):
    codigo = txt(ctx.cuerpo, "codigo") or ""
    c = next((x for x in DB["codigos"].values() if x["codigo"] == codigo), None)
    if not c or c["usado"] or c["id_usuario"] not in DB["usuarios"]: falla(400, "codigo_invalido")
    c["usado"] = True
    if c.get("vence") and c["vence"] < iso(ahora()): falla(400, "codigo_vencido")
    return entrar(DB["usuarios"][c["id_usuario"]], txt(ctx.cuerpo, "dispositivo") or "")

def crear_codigo(ctx): return {"codigo": generar_codigo(ctx.uid)}

def logout(ctx):
    for t in filas("tokens", token=ctx.token): del DB["tokens"][t["id"]]
    return ok()

def me(ctx): return {"usuario": j_usuario(ctx.u)}

def contexto(ctx):
    sid = entero(ctx.cuerpo, "id_salon")
    if sid is None or not miembro(ctx.uid, sid): falla(403, "sin_permiso")
    ctx.u["salon_actual"] = sid
    return {"usuario": j_usuario(ctx.u)}

def propios(uid):
    return [m["id_salon"] for m in DB["miembros"].values() if m["id_usuario"] == uid and m["rol"] == "dueno"]

def cuenta(ctx):
    return {"email": ctx.u["email"], "puede_eliminar": True,
            "salones_que_se_cierran": [{"id": s, "nombre": DB["salones"][s]["nombre"]} for s in propios(ctx.uid)]}

def eliminar_cuenta(ctx):
    if ctx.cuerpo.get("password") != ctx.u["password"]: falla(401, "credenciales")
    if (ctx.cuerpo.get("confirmar") or "ELIMINAR") != "ELIMINAR": falla(400, "falta_campo")
    uid, cerrados = ctx.uid, propios(ctx.uid)
    for m in list(DB["miembros"].values()):
        if m["id_usuario"] == uid or m["id_salon"] in cerrados: del DB["miembros"][m["id"]]
    for sid in cerrados: del DB["salones"][sid]
    for t in filas("tokens", id_usuario=uid): del DB["tokens"][t["id"]]
    del DB["usuarios"][uid]
    for u in DB["usuarios"].values():
        if u.get("salon_actual") in cerrados:
            otro = next((m["id_salon"] for m in DB["miembros"].values() if m["id_usuario"] == u["id"]), None)
            u["salon_actual"] = otro
    return ok()

def version(ctx): return CONF["version"]

def reiniciar(ctx):
    """Stand-in only: back to the seed, so each test starts from the same data."""
    for t in TABLAS: DB[t].clear()
    FOTOS.clear(); INTENTOS.clear()
    CONF.clear()
    cargar(os.path.join(AQUI, "datos.json"))
    return {"ok": True}

def poner_version(ctx):
    b = ctx.cuerpo
    ult = b.get("ultima")
    if not isinstance(ult, dict) or not isinstance(ult.get("codigo"), int) or not isinstance(ult.get("version"), str):
        falla(400, "falta_campo")
    CONF["version"] = {"ultima": {"codigo": ult["codigo"], "version": ult["version"], "novedades": ult.get("novedades") or ""},
                       "minima": int(b.get("minima") or 0), "descarga": b.get("descarga") or CONF["version"]["descarga"]}
    return CONF["version"]

# ---------------------------------------------------------------- salon, photos
def cambiar_salon(ctx):
    ctx.exige("gestion")
    b = ctx.cuerpo
    if "tema" in b:
        if b["tema"] not in CONF["temas"]: falla(400, "tema_invalido")
        ctx.s["tema"] = b["tema"]
    if "mascota" in b:
        if b["mascota"] not in CONF["mascotas"]: falla(400, "mascota_invalida")
        ctx.s["mascota"] = b["mascota"]
    if "nombre" in b: ctx.s["nombre"] = requerido(b, "nombre")
    return {"salon": j_salon(ctx.s)}

EXT = {"image/jpeg": "jpg", "image/png": "png", "image/webp": "webp", "image/gif": "gif", "image/heic": "heic"}

def guardar_foto(ctx, anterior=None, de_clienta=False):
    tipo = ctx.ctype.split(";")[0].strip().lower()
    if not tipo.startswith("image/"): falla(415, "formato_no_valido")
    if not ctx.crudo: falla(400, "imagen_vacia")
    if len(ctx.crudo) > 8 * 1024 * 1024: falla(413, "imagen_grande")
    p, _ = plan_de(ctx.s)
    if not p.get("limite_mb"): falla(403, "sin_espacio")
    if espacio_mb(ctx.sid) + len(ctx.crudo) / (1024 * 1024) > p["limite_mb"]: falla(403, "limite_espacio")
    if de_clienta and p.get("limite_fotos_clientas"):
        con_foto = sum(1 for c in filas("clientas", id_salon=ctx.sid) if c.get("foto"))
        if con_foto >= p["limite_fotos_clientas"]: falla(403, "limite_fotos")
    borrar_foto(anterior)
    nombre = f"{uuid.uuid4().hex}.{EXT.get(tipo, tipo.split('/')[1].replace('+', '-') or 'img')}"
    FOTOS[nombre] = (tipo, bytes(ctx.crudo), ctx.sid)
    return url_publica("fotos/" + nombre)

def borrar_foto(url):
    if url: FOTOS.pop(url.rsplit("/", 1)[-1], None)

def ver_foto(ctx):
    nombre = ctx.ruta.rsplit("/", 1)[-1]
    if nombre not in FOTOS: falla(404, "no_encontrado")
    tipo, datos, _ = FOTOS[nombre]
    return ("crudo", tipo, datos)

def subir_logo(ctx):
    ctx.exige("gestion")
    ctx.s["logo"] = guardar_foto(ctx, ctx.s.get("logo"))
    return {"salon": j_salon(ctx.s)}

def quitar_logo(ctx):
    ctx.exige("gestion")
    borrar_foto(ctx.s.get("logo"))
    ctx.s["logo"] = None
    return {"salon": j_salon(ctx.s)}

def persona_del_salon(ctx, uid):
    m = miembro(uid, ctx.sid)
    if not m or m["rol"] == "cliente": falla(404, "colaborador_no_existe")
    return m

def mi_foto_o_gestion(ctx, uid):
    if uid != ctx.uid:
        persona_del_salon(ctx, uid)
        ctx.exige("gestion")

def foto_colaborador(ctx):
    uid = ctx.params[0]
    mi_foto_o_gestion(ctx, uid)
    u = DB["usuarios"][uid]
    u["foto"] = guardar_foto(ctx, u.get("foto"))
    return {"foto": u["foto"]}

def quitar_foto_colaborador(ctx):
    uid = ctx.params[0]
    mi_foto_o_gestion(ctx, uid)
    borrar_foto(DB["usuarios"][uid].get("foto"))
    DB["usuarios"][uid]["foto"] = None
    return {"foto": None}

def foto_clienta(ctx):
    c = clienta_visible(ctx, ctx.params[0])
    c["foto"] = guardar_foto(ctx, c.get("foto"), de_clienta=True)
    return {"foto": c["foto"]}

def foto_proveedor(ctx):
    p = fila("proveedores", ctx.params[0], id_salon=ctx.sid)
    p["foto"] = guardar_foto(ctx, p.get("foto"))
    return {"foto": p["foto"]}

# ---------------------------------------------------------------- clientas
def cobros_vivos(sid, **f): return [c for c in filas("cobros", id_salon=sid, **f) if c["estado"] != "cancelado"]

def j_clienta(c):
    vis = visible(c)
    cobs = cobros_vivos(c["id_salon"], id_clienta=c["id"])
    ult = max((x["creado"] for x in cobs), default=None)
    citas = [x["inicio"] for x in filas("citas", id_clienta=c["id"]) if x["inicio"] <= iso(ahora())]
    inter = max([x for x in [ult, max(citas, default=None)] if x], default=None)
    return {"id": c["id"], "nombre": c["nombre"], "telefono": c.get("telefono") if vis else None,
            "email": c.get("email") if vis else None, "cumpleanos": c.get("cumpleanos") if vis else None,
            "notas": c.get("notas") if vis else None, "visitas": len(cobs), "total": r2(sum(x["monto"] for x in cobs)),
            "ultima_visita": ult[:10] if ult else None, "privada": bool(c.get("privada")), "oculta": not vis,
            "colaborador": ref_u(c.get("id_colaborador")), "activa": bool(ult and fecha_de(ult) >= hoy() - dt.timedelta(days=90)),
            "ultima_interaccion": inter, "foto": c.get("foto") if vis else None}

def clienta_visible(ctx, cid):
    c = fila("clientas", cid, id_salon=ctx.sid)
    if not visible(c): falla(403, "clienta_privada")
    return c

def clientas(ctx):
    q = ctx.q("q")
    res = filas("clientas", id_salon=ctx.sid)
    if q:
        d = digitos(q)
        res = [c for c in res if plano(q) in plano(c["nombre"])
               or (len(d) >= 3 and visible(c) and d in digitos(c.get("telefono")))]
    return {"clientas": [j_clienta(c) for c in sorted(res, key=lambda c: plano(c["nombre"]))]}

def clienta(ctx):
    c = clienta_visible(ctx, ctx.params[0])
    cobs = sorted(filas("cobros", id_salon=ctx.sid, id_clienta=c["id"]), key=lambda x: x["creado"], reverse=True)
    citas = sorted(filas("citas", id_salon=ctx.sid, id_clienta=c["id"]), key=lambda x: x["inicio"], reverse=True)
    return {"clienta": j_clienta(c), "cobros": [j_cobro(x) for x in cobs], "citas": [j_cita(x) for x in citas]}

def crear_clienta(ctx):
    b = ctx.cuerpo
    nombre, tel, email = requerido(b, "nombre"), txt(b, "telefono"), txt(b, "email")
    if tel is not None and not 7 <= len(digitos(tel)) <= 16: falla(400, "telefono_invalido")
    if email is not None and not email_valido(email): falla(400, "email_invalido")
    p, _ = plan_de(ctx.s)
    if p.get("limite_clientas") and len(filas("clientas", id_salon=ctx.sid)) >= p["limite_clientas"]:
        falla(403, "limite_clientas")
    privada, duena = booleano(b, "privada"), entero(b, "id_colaborador")
    if duena is not None: persona_del_salon(ctx, duena)
    if privada:
        duena = duena or ctx.uid
        m = miembro(duena, ctx.sid)
        cupo = j_acuerdo(m.get("acuerdo"))["cupo_privadas"]
        if len([c for c in filas("clientas", id_salon=ctx.sid, id_colaborador=duena) if c.get("privada")]) >= cupo:
            falla(403, "sin_cupo_privadas")
    c = nuevo("clientas", id_salon=ctx.sid, nombre=nombre, telefono=tel, email=email, cumpleanos=txt(b, "cumpleanos"),
              notas=None, privada=privada, id_colaborador=duena, creado=iso(ahora()), foto=None)
    return {"clienta": j_clienta(c)}

# ---------------------------------------------------------------- servicios
def j_servicio(s, ctx):
    staff = [m for m in miembros_salon(ctx.sid) if "atiende" in m["permisos"]]
    cols = []
    for m in staff:
        propio = (s.get("precios") or {}).get(str(m["id_usuario"]))
        ef = propio if (s["modo_precio"] == "por_colaborador" and propio is not None) else s["precio"]
        a = j_acuerdo(m.get("acuerdo"))
        cols.append({"id": m["id_usuario"], "nombre": DB["usuarios"][m["id_usuario"]]["nombre"], "precio": propio,
                     "precio_efectivo": float(ef), "comision_pct": a["comision_pct"] if a["tipo"] in ("comision", "mixto") else None})
    mio = next((c["precio_efectivo"] for c in cols if c["id"] == ctx.uid), None)
    return {"id": s["id"], "nombre": s["nombre"], "categoria": s.get("categoria"), "duracion_min": int(s["duracion_min"]),
            "precio": float(s["precio"]), "modo_precio": s["modo_precio"], "activo": s.get("activo", True),
            "colaboradores": cols, "costo_insumos": s.get("costo_insumos"), "mi_precio": mio}

def servicios(ctx):
    return {"servicios": [j_servicio(s, ctx) for s in filas("servicios", id_salon=ctx.sid) if s.get("activo", True)]}

def crear_servicio(ctx):
    ctx.exige("gestion")
    b = ctx.cuerpo
    nombre, precio = requerido(b, "nombre"), num(b, "precio")
    dur = entero(b, "duracion_min")
    if precio is None or precio < 0: falla(400, "monto_invalido")
    if not dur or dur <= 0: falla(400, "falta_campo")
    modo = txt(b, "modo_precio") or "global"
    if modo not in ("global", "por_colaborador"): falla(400, "falta_campo")
    s = nuevo("servicios", id_salon=ctx.sid, nombre=nombre, categoria=txt(b, "categoria"), duracion_min=dur, precio=precio,
              modo_precio=modo, costo_insumos=num(b, "costo_insumos", 0.0), activo=True, precios={})
    return {"servicio": j_servicio(s, ctx)}

# ---------------------------------------------------------------- citas
def j_cita(c):
    return {"id": c["id"], "inicio": c["inicio"], "fin": c["fin"], "estado": c["estado"], "nota": c.get("nota"),
            "colaborador": ref_u(c["id_colaborador"]), "clienta": ref_clienta(c.get("id_clienta")),
            "servicio": ref_serv(c.get("id_servicio")), "id_cobro": c.get("id_cobro"), "agendo": ref_u(c.get("agendo")),
            "creado": c.get("creado"), "recordatorio_enviado": c.get("recordatorio_enviado"),
            "respuesta_clienta": c.get("respuesta_clienta"), "respuesta_nota": c.get("respuesta_nota")}

def citas(ctx):
    desde, hasta = rango(ctx, "mes")
    if (hasta - desde).days > 120: falla(400, "periodo_muy_largo")
    col = ctx.q("colaborador")
    res = [c for c in filas("citas", id_salon=ctx.sid) if en(c["inicio"], desde, hasta)
           and (col is None or str(c["id_colaborador"]) == col)]
    return {"citas": [j_cita(c) for c in sorted(res, key=lambda c: c["inicio"])]}

def aviso(uid, tipo, titulo, texto, ref=None):
    nuevo("avisos", id_usuario=uid, tipo=tipo, titulo=titulo, texto=texto, ref=ref, creado=iso(ahora()), entregado=False)

def crear_cita(ctx):
    b = ctx.cuerpo
    ya = next((c for c in filas("citas", id_salon=ctx.sid) if b.get("uuid") and c.get("uuid") == b.get("uuid")), None)
    if ya: return {"cita": j_cita(ya)}
    ini = dt_de(b.get("inicio"))
    col = entero(b, "id_colaborador") or ctx.uid
    if "atiende" not in persona_del_salon(ctx, col)["permisos"]: falla(400, "colaborador_no_existe")
    cid, sv = entero(b, "id_clienta"), entero(b, "id_servicio")
    if cid is not None: fila("clientas", cid, id_salon=ctx.sid)
    if sv is not None: fila("servicios", sv, id_salon=ctx.sid)
    dur = entero(b, "duracion_min") or (DB["servicios"][sv]["duracion_min"] if sv else 60)
    if dur <= 0: falla(400, "falta_campo")
    fin = ini + dt.timedelta(minutes=dur)
    if not booleano(b, "forzar"):
        for c in filas("citas", id_salon=ctx.sid, id_colaborador=col):
            if c["estado"] not in ("cancelada", "no_vino") and dt_de(c["inicio"]) < fin and ini < dt_de(c["fin"]):
                falla(409, "empalme")
    c = nuevo("citas", id_salon=ctx.sid, uuid=b.get("uuid"), inicio=iso(ini), fin=iso(fin), duracion_min=dur,
              id_colaborador=col, id_clienta=cid, id_servicio=sv, estado="agendada", nota=txt(b, "nota"), agendo=ctx.uid,
              creado=iso(ahora()), recordatorio_enviado=None, clave=secrets.token_urlsafe(12))
    if col != ctx.uid:
        con = f" con {ref_clienta(cid)['nombre']}" if cid else ""
        aviso(col, "agenda", "Nueva cita", f"{ctx.u['nombre']} te agendó una cita{con} el {ini:%d/%m} a las {ini:%H:%M}.", c["id"])
    return {"cita": j_cita(c)}

def cambiar_cita(ctx):
    c = fila("citas", ctx.params[0], id_salon=ctx.sid)
    estado = requerido(ctx.cuerpo, "estado")
    if estado not in ESTADOS_CITA: falla(400, "estado_invalido")
    c["estado"] = estado
    return {"cita": j_cita(c)}

def marcar_recordatorio(ctx):
    c = fila("citas", ctx.params[0], id_salon=ctx.sid)
    c["recordatorio_enviado"] = iso(ahora())
    return ok(cita=j_cita(c))

def liga_whatsapp(tel, texto):
    d = digitos(tel)
    if len(d) == 10: d = "52" + d
    return f"https://wa.me/{d}?text={quote(texto)}"

def recordatorios(ctx):
    dia = fecha_de(ctx.q("dia")) if ctx.q("dia") else hoy() + dt.timedelta(days=1)
    cs = sorted([c for c in filas("citas", id_salon=ctx.sid) if en(c["inicio"], dia, dia)
                 and c["estado"] in ("agendada", "confirmada")], key=lambda c: c["inicio"])
    lista, sin_tel = [], 0
    for c in cs:
        cl = DB["clientas"].get(c.get("id_clienta"))
        ini = dt_de(c["inicio"])
        liga = url_publica(f"publico/cita/{c['clave']}")
        sv = ref_serv(c.get("id_servicio"))
        msg = (f"Hola {cl['nombre'].split()[0] if cl else ''}, te recordamos tu cita en {ctx.s['nombre']} el "
               f"{ini:%d/%m} a las {ini:%H:%M}{' (' + sv['nombre'] + ')' if sv else ''}. Confirma o pide cambio aquí: {liga}")
        tel = cl.get("telefono") if cl and visible(cl) else None
        if not tel: sin_tel += 1
        r = {k: v for k, v in j_cita(c).items() if k in ("id", "inicio", "fin", "estado", "colaborador", "clienta", "servicio",
                                                         "recordatorio_enviado", "respuesta_clienta", "respuesta_nota")}
        lista.append(dict(r, mensaje=msg, whatsapp=liga_whatsapp(tel, msg) if tel else None, liga=liga))
    resumen = {"enviados": sum(1 for c in cs if c.get("recordatorio_enviado")), "total": len(cs),
               "confirmadas": sum(1 for c in cs if c.get("respuesta_clienta") == "confirma"),
               "cambios": sum(1 for c in cs if c.get("respuesta_clienta") == "cambio"), "sin_telefono": sin_tel}
    return {"dia": iso(dia), "recordatorios": lista, "resumen": resumen}

def pagina_cita(ctx):
    c = next((x for x in DB["citas"].values() if x.get("clave") == ctx.ruta.rsplit("/", 1)[-1]), None)
    if not c: falla(404, "no_encontrado")
    r = ctx.q("r")
    if r in ("confirma", "cambio"):
        c["respuesta_clienta"], c["respuesta_nota"] = r, ctx.q("nota")
        if r == "confirma" and c["estado"] == "agendada": c["estado"] = "confirmada"
    ini, s = dt_de(c["inicio"]), DB["salones"][c["id_salon"]]
    cuerpo = (f"<h1>{escape(s['nombre'])}</h1><p>Tu cita: {ini:%d/%m/%Y %H:%M}</p>"
              + (f"<p>Respuesta: {escape(c['respuesta_clienta'])}</p>" if c.get("respuesta_clienta") else "")
              + "<p><a href='?r=confirma'>Confirmo</a> · <a href='?r=cambio'>Necesito cambiarla</a></p>")
    return ("crudo", "text/html; charset=utf-8", f"<!doctype html><meta charset='utf-8'>{cuerpo}".encode())

# ---------------------------------------------------------------- cobros and cancelaciones
def j_cobro(c):
    canc = sorted(filas("cancelaciones", id_cobro=c["id"]), key=lambda x: x["id"])
    k = canc[-1] if canc else None
    reg = usuario_de(c.get("registro"))
    return {"id": c["id"], "concepto": c["concepto"], "monto": float(c["monto"]), "metodo": c["metodo"], "estado": c["estado"],
            "nota": c.get("nota"), "creado": c["creado"], "clienta": ref_clienta(c.get("id_clienta")),
            "registro": reg["nombre"] if reg else None, "propina": float(c.get("propina") or 0),
            "colaborador": ref_u(c.get("id_colaborador")), "servicio": ref_serv(c.get("id_servicio")),
            "comision": c.get("comision"), "propina_colab": c.get("propina_colab"), "cobrado_por": c.get("cobrado_por") or "salon",
            "cancelacion": {"motivo": k["motivo"], "parte": k["parte"], "estado": k["estado"]} if k else None}

def mis_cobros(ctx, lista):
    if ctx.tiene("gestion") or ctx.tiene("finanzas"): return lista
    return [c for c in lista if ctx.uid in (c.get("id_colaborador"), c.get("registro"))]

def cobros(ctx):
    d = hoy()
    lista = sorted(mis_cobros(ctx, [c for c in filas("cobros", id_salon=ctx.sid) if en(c["creado"], d, d)]),
                   key=lambda c: c["creado"], reverse=True)
    vivos = [c for c in lista if c["estado"] != "cancelado"]
    return {"dia": iso(d), "total": r2(sum(c["monto"] for c in vivos)), "propinas": r2(sum(c.get("propina") or 0 for c in vivos)),
            "cobros": [j_cobro(c) for c in lista]}

def cobrar(ctx):
    b = ctx.cuerpo
    ya = next((c for c in filas("cobros", id_salon=ctx.sid) if b.get("uuid") and c.get("uuid") == b.get("uuid")), None)
    if ya: return {"cobro": j_cobro(ya)}
    monto, propina = num(b, "monto"), num(b, "propina", 0.0) or 0.0
    if monto is None or monto <= 0 or propina < 0: falla(400, "monto_invalido")
    metodo = txt(b, "metodo") or "efectivo"
    if metodo not in METODOS: falla(400, "metodo_invalido")
    p, _ = plan_de(ctx.s)
    if propina > 0 and "propinas" in (p.get("bloqueos") or {}): falla(403, "requiere_plan")
    cid, sv, cita_id = entero(b, "id_clienta"), entero(b, "id_servicio"), entero(b, "id_cita")
    cita = fila("citas", cita_id, id_salon=ctx.sid) if cita_id else None
    if cita: cid, sv = cid or cita.get("id_clienta"), sv or cita.get("id_servicio")
    col = entero(b, "id_colaborador") or (cita or {}).get("id_colaborador") or (ctx.uid if ctx.tiene("atiende") else None)
    if col: persona_del_salon(ctx, col)
    if cid is not None: fila("clientas", cid, id_salon=ctx.sid)
    if sv is not None: fila("servicios", sv, id_salon=ctx.sid)
    concepto = txt(b, "concepto") or (DB["servicios"][sv]["nombre"] if sv else "Cobro")
    c = nuevo("cobros", id_salon=ctx.sid, uuid=b.get("uuid"), concepto=concepto, monto=monto, metodo=metodo, propina=propina,
              nota=txt(b, "nota"), id_clienta=cid, id_colaborador=col, id_servicio=sv, id_cita=cita_id, registro=ctx.uid,
              creado=iso(ahora()), estado="registrado", **reparto(ctx.sid, col, monto, propina, sv))
    if cita: cita.update(id_cobro=c["id"], estado="atendida")
    return {"cobro": j_cobro(c)}

def pedir_cancelacion(ctx):
    c = fila("cobros", ctx.params[0], id_salon=ctx.sid)
    motivo = requerido(ctx.cuerpo, "motivo")
    gestion = ctx.tiene("gestion")
    if not gestion and ctx.uid not in (c.get("id_colaborador"), c.get("registro")): falla(403, "sin_permiso")
    if c["estado"] == "cancelado" or filas("cancelaciones", id_cobro=c["id"], estado="pendiente"): falla(409, "ya_solicitada")
    pagado = [p for p in filas("pagos", id_salon=ctx.sid, id_colaborador=c.get("id_colaborador"))
              if p["concepto"] == "comision" and p["creado"] > c["creado"]]
    if c.get("id_colaborador") and pagado: falla(409, "periodo_pagado")
    k = nuevo("cancelaciones", id_salon=ctx.sid, id_cobro=c["id"], motivo=motivo, detalle=txt(ctx.cuerpo, "detalle"),
              parte="salon" if gestion else "colaborador", pedida_por=ctx.uid, estado="pendiente", respuesta=None,
              creado=iso(ahora()))
    if gestion:
        k["estado"], c["estado"] = "aceptada", "cancelado"
    else:
        for m in miembros_salon(ctx.sid):
            if "gestion" in m["permisos"]:
                aviso(m["id_usuario"], "cancelacion", "Piden cancelar un cobro",
                      f"{ctx.u['nombre']} pide cancelar «{c['concepto']}» por {c['monto']:.2f}: {motivo}.", k["id"])
    return {"automatica": gestion}

def me_toca(ctx, k):
    if k["estado"] != "pendiente" or k["pedida_por"] == ctx.uid: return False
    if k["parte"] == "colaborador": return ctx.tiene("gestion")
    return DB["cobros"][k["id_cobro"]].get("id_colaborador") == ctx.uid

def j_cancelacion(ctx, k):
    c = DB["cobros"][k["id_cobro"]]
    return {"id": k["id"], "id_cobro": c["id"], "motivo": k["motivo"], "detalle": k.get("detalle"), "parte": k["parte"],
            "pedida_por": ref_u(k["pedida_por"]), "estado": k["estado"], "respuesta": k.get("respuesta"),
            "cobro": {"id": c["id"], "concepto": c["concepto"], "monto": float(c["monto"]), "creado": c["creado"],
                      "colaborador": ref_u(c.get("id_colaborador"))}, "me_toca": me_toca(ctx, k)}

def cancelaciones(ctx):
    res = filas("cancelaciones", id_salon=ctx.sid)
    if not ctx.tiene("gestion"):
        res = [k for k in res if k["pedida_por"] == ctx.uid or DB["cobros"][k["id_cobro"]].get("id_colaborador") == ctx.uid]
    return {"cancelaciones": [j_cancelacion(ctx, k) for k in sorted(res, key=lambda k: k["id"], reverse=True)]}

def resolver_cancelacion(ctx):
    k = fila("cancelaciones", ctx.params[0], id_salon=ctx.sid)
    if k["estado"] != "pendiente" or not me_toca(ctx, k): falla(403, "la_otra_parte_confirma")
    acepta = booleano(ctx.cuerpo, "aceptar")
    k["estado"], k["respuesta"] = ("aceptada" if acepta else "rechazada"), txt(ctx.cuerpo, "respuesta")
    if acepta: DB["cobros"][k["id_cobro"]]["estado"] = "cancelado"
    return ok()

# ---------------------------------------------------------------- equipo, acuerdos, calificaciones
def colaboradores(ctx):
    res = []
    for m in miembros_salon(ctx.sid):
        u = DB["usuarios"][m["id_usuario"]]
        res.append({"id": u["id"], "nombre": u["nombre"], "foto": u.get("foto"), "rol": m["rol"], "email": u["email"]})
    return {"colaboradores": sorted(res, key=lambda x: x["id"])}

def resumen_inc(sid, uid, desde, hasta):
    incs = [i for i in filas("incidencias", id_salon=sid, id_usuario=uid)
            if en(i["fecha"], desde, hasta) and i["estado"] in ("registrada", "aprobada")]
    por = lambda t: [i for i in incs if i["tipo"] == t]
    return {"faltas": len(por("falta")), "retardos": len(por("retardo")),
            "minutos_retardo": sum(i.get("minutos") or 0 for i in por("retardo")),
            "dias_vacaciones": sum(i.get("dias") or 1 for i in por("vacaciones")),
            "dias_incapacidad": sum(i.get("dias") or 1 for i in por("incapacidad")), "ajustes": r2(sum(i.get("monto") or 0 for i in incs))}

def metricas(sid, uid, desde, hasta):
    todos = cobros_vivos(sid, id_colaborador=uid)
    cs = [c for c in todos if en(c["creado"], desde, hasta)]
    ing = sum(c["monto"] for c in cs)
    asignadas = filas("clientas", id_salon=sid, id_colaborador=uid)
    citas_p = [c for c in filas("citas", id_salon=sid, id_colaborador=uid) if en(c["inicio"], desde, hasta)]
    inc = resumen_inc(sid, uid, desde, hasta)
    fin = min(hasta, hoy())
    laborables = sum(1 for i in range((fin - desde).days + 1) if (desde + dt.timedelta(days=i)).weekday() < 6)
    return {"cobros": len(cs), "ingresos": r2(ing), "ticket_promedio": r2(ing / len(cs)) if cs else 0.0,
            "propinas_colab": r2(sum(c.get("propina_colab") or 0 for c in cs)), "comision": r2(sum(c.get("comision") or 0 for c in cs)),
            "clientas_periodo": len({c["id_clienta"] for c in cs if c.get("id_clienta")}),
            "clientas_historico": len({c["id_clienta"] for c in todos if c.get("id_clienta")}),
            "clientas_activas": len({c["id_clienta"] for c in todos
                                     if c.get("id_clienta") and fecha_de(c["creado"]) >= hoy() - dt.timedelta(days=90)}),
            "clientas_asignadas": len(asignadas), "privadas": sum(1 for c in asignadas if c.get("privada")),
            "citas": {"total": len(citas_p), "atendidas": sum(1 for c in citas_p if c["estado"] == "atendida"),
                      "canceladas": sum(1 for c in citas_p if c["estado"] == "cancelada")},
            "asistencia_pct": round((laborables - inc["faltas"]) / laborables * 100, 1) if laborables > 0 else None,
            "incidencias": inc}

def periodo_abierto(a):
    h = hoy()
    if a["periodo"] == "semanal":
        ini = h - dt.timedelta(days=h.weekday())
        return ini, ini + dt.timedelta(days=6)
    if a["periodo"] == "mensual":
        return h.replace(day=1), (h.replace(day=28) + dt.timedelta(days=4)).replace(day=1) - dt.timedelta(days=1)
    if h.day <= 15: return h.replace(day=1), h.replace(day=15)
    return h.replace(day=16), (h.replace(day=28) + dt.timedelta(days=4)).replace(day=1) - dt.timedelta(days=1)

def fin_colab(sid, m, desde, hasta):
    uid, a = m["id_usuario"], j_acuerdo(m.get("acuerdo"))
    cs = [c for c in cobros_vivos(sid, id_colaborador=uid) if en(c["creado"], desde, hasta)]
    dias = (hasta - desde).days + 1
    per = {"semanal": 7, "quincenal": 15, "mensual": 30}.get(a["periodo"], 15)
    sueldo = a["sueldo"] * dias / per if a["tipo"] in ("sueldo", "mixto") else 0.0
    renta = a["renta"] * dias / per if a["tipo"] in ("renta", "mixto") else 0.0
    ajustes = resumen_inc(sid, uid, desde, hasta)["ajustes"]
    com = sum(c.get("comision") or 0 for c in cs)
    prop = sum(c.get("propina_colab") or 0 for c in cs)
    devengado = com + prop + sueldo + ajustes
    pagos = [p for p in filas("pagos", id_salon=sid, id_colaborador=uid) if en(p["fecha"], desde, hasta)]
    pagado = sum(p["monto"] for p in pagos if p["concepto"] != "renta_recibida")
    recibido = sum(p["monto"] for p in pagos if p["concepto"] == "renta_recibida")
    directos = [c for c in cs if c.get("cobrado_por") == "colaborador"]
    cargo = renta + sum(c["monto"] * a["pct_salon"] / 100 + a["cuota_cobro"] for c in directos)
    u = DB["usuarios"][uid]
    return {"id": uid, "nombre": u["nombre"], "tipo": a["tipo"], "ingresos": r2(sum(c["monto"] for c in cs)),
            "devengado": r2(devengado), "pagado": r2(pagado), "saldo": r2(devengado - pagado), "ajustes": r2(ajustes),
            "foto": u.get("foto"), "cobra": a["cobra"], "cargo": r2(cargo), "recibido": r2(recibido),
            "_sueldo": sueldo, "_propinas": prop, "_comision": com}

def j_propuesta(p):
    return {"id": p["id"], "colaborador": ref_u(p["id_colaborador"]), "datos": j_acuerdo(p["datos"]), "desde": p["desde"],
            "nota": p.get("nota"), "estado": p["estado"], "propuesta_por": ref_u(p["propuesta_por"]), "respuesta": p.get("respuesta")}

def reputacion_de(sid, uid):
    cals = [k for k in filas("calificaciones", id_salon=sid) if DB["cobros"].get(k["id_cobro"], {}).get("id_colaborador") == uid]
    return cals, {"total": len(cals), "promedio": round(sum(k["estrellas"] for k in cals) / len(cals), 2) if cals else None}

def ficha(ctx, uid):
    m = persona_del_salon(ctx, uid)
    if uid != ctx.uid and not ctx.tiene("gestion"): falla(403, "sin_permiso")
    desde, hasta = rango(ctx, "mes")
    a = j_acuerdo(m.get("acuerdo"))
    pend = next((p for p in filas("propuestas", id_salon=ctx.sid, id_colaborador=uid, estado="pendiente")), None)
    proximas = sorted([c for c in filas("citas", id_salon=ctx.sid, id_colaborador=uid)
                       if c["inicio"] >= iso(ahora()) and c["estado"] in ("agendada", "confirmada", "en_curso")],
                      key=lambda c: c["inicio"])
    ini, fin = periodo_abierto(a)
    return {"colaborador": ref_u(uid), "acuerdo": a, "metricas": metricas(ctx.sid, uid, desde, hasta),
            "proximas_citas": [j_cita(c) for c in proximas[:10]], "propuesta": j_propuesta(pend) if pend else None,
            "proximo": j_acuerdo(pend["datos"]) if pend else None, "reputacion": reputacion_de(ctx.sid, uid)[1],
            "saldo": {"saldo": fin_colab(ctx.sid, m, ini, fin)["saldo"]}}

def colaborador(ctx): return ficha(ctx, ctx.params[0])

CAMPOS_ACUERDO = {"tipo": str, "comision_pct": float, "base_comision": str, "sueldo": float, "renta": float, "periodo": str,
                  "propina_pct": float, "cupo_privadas": int, "atiende": bool, "cobra": str}

def cambiar_acuerdo(ctx):
    uid = ctx.params[0]
    m = persona_del_salon(ctx, uid)
    ctx.exige("gestion")
    parcial = ctx.cuerpo.get("acuerdo")
    if not isinstance(parcial, dict): falla(400, "falta_campo")
    cambios = {}
    for k, tipo in CAMPOS_ACUERDO.items():
        v = parcial.get(k)
        if v is None: continue
        if tipo in (float, int) and (isinstance(v, bool) or not isinstance(v, (int, float)) or v < 0):
            falla(400, "monto_invalido")
        if tipo is str and not isinstance(v, str) or tipo is bool and not isinstance(v, bool): falla(400, "falta_campo")
        cambios[k] = tipo(v)
    nuevo_acuerdo = dict(j_acuerdo(m.get("acuerdo")), **cambios)
    if uid == ctx.uid:
        m["acuerdo"] = dict(nuevo_acuerdo, vigente_desde=iso(hoy()))
    else:
        for p in filas("propuestas", id_salon=ctx.sid, id_colaborador=uid, estado="pendiente"): p["estado"] = "reemplazada"
        p = nuevo("propuestas", id_salon=ctx.sid, id_colaborador=uid, datos=nuevo_acuerdo, desde=iso(hoy()),
                  nota=txt(ctx.cuerpo, "nota"), estado="pendiente", propuesta_por=ctx.uid, respuesta=None)
        aviso(uid, "acuerdo", "Tienes una propuesta de acuerdo", f"{ctx.u['nombre']} te propone un cambio de acuerdo.", p["id"])
    return ficha(ctx, uid)

def agregar_miembro(ctx):
    ctx.exige("gestion")
    b = ctx.cuerpo
    nombre, email, rol = requerido(b, "nombre"), (txt(b, "email") or "").lower(), txt(b, "rol") or "colaborador"
    if not email_valido(email): falla(400, "email_invalido")
    if rol not in PERMISOS_ROL or rol == "dueno": falla(400, "rol_invalido")
    u = next((x for x in DB["usuarios"].values() if x["email"].lower() == email), None)
    if u and miembro(u["id"], ctx.sid): falla(409, "ya_es_del_equipo")
    p, _ = plan_de(ctx.s)
    atienden = [m for m in miembros_salon(ctx.sid) if "atiende" in m["permisos"]]
    if p.get("limite_personas") and "atiende" in PERMISOS_ROL[rol] and len(atienden) >= p["limite_personas"]:
        falla(403, "limite_personas")
    pw = b.get("password")
    if isinstance(pw, str) and pw and len(pw) < 10: falla(400, "password_corta")
    if not u:
        u = nuevo("usuarios", nombre=nombre, email=email, password=pw or secrets.token_urlsafe(16), foto=None, salon_actual=ctx.sid)
    m = nuevo("miembros", id_usuario=u["id"], id_salon=ctx.sid, rol=rol, permisos=list(PERMISOS_ROL[rol]), acuerdo=acuerdo_base())
    return ok(colaborador={"id": u["id"], "nombre": u["nombre"], "foto": u.get("foto"), "rol": m["rol"], "email": u["email"]})

def reputacion(ctx):
    uid = ctx.params[0]
    persona_del_salon(ctx, uid)
    cals, rep = reputacion_de(ctx.sid, uid)
    res = []
    for k in sorted(cals, key=lambda k: k["creado"], reverse=True):
        cl = DB["clientas"].get(k.get("id_clienta"))
        res.append({"id": k["id"], "estrellas": k["estrellas"], "comentario": k.get("comentario"),
                    "clienta": None if k.get("anonimo") or not cl else cl["nombre"], "salon": ctx.s["nombre"], "aqui": True,
                    "respuesta": k.get("respuesta"), "creado": k["creado"]})
    return {"reputacion": rep, "calificaciones": res}

def propuestas(ctx):
    res = filas("propuestas", id_salon=ctx.sid)
    if not ctx.tiene("gestion"): res = [p for p in res if p["id_colaborador"] == ctx.uid]
    return {"propuestas": [j_propuesta(p) for p in sorted(res, key=lambda p: p["id"], reverse=True)]}

def resolver_propuesta(ctx):
    p = fila("propuestas", ctx.params[0], id_salon=ctx.sid)
    accion = ctx.ruta.rsplit("/", 1)[-1]
    if p["id_colaborador"] != ctx.uid: falla(403, "solo_la_persona_del_acuerdo")
    if p["estado"] != "pendiente": falla(409, "ya_resuelta")
    p["respuesta"] = txt(ctx.cuerpo, "respuesta")
    p["estado"] = "aceptada" if accion == "aceptar" else "rechazada"
    if accion == "aceptar": miembro(ctx.uid, ctx.sid)["acuerdo"] = dict(p["datos"], vigente_desde=iso(hoy()))
    aviso(p["propuesta_por"], "acuerdo", f"Propuesta {p['estado']}", f"{ctx.u['nombre']} {p['estado']} el acuerdo.", p["id"])
    return ok()

def calificar(ctx):
    b = ctx.cuerpo
    cid = ctx.m.get("id_clienta")
    c = DB["cobros"].get(entero(b, "reservaId") or 0)
    if not c or c["id_salon"] != ctx.sid or c.get("id_clienta") != cid or c["estado"] == "cancelado": falla(404, "no_encontrado")
    estrellas = entero(b, "estrellas")
    if estrellas is None or not 1 <= estrellas <= 5: falla(400, "falta_campo")
    if filas("calificaciones", id_cobro=c["id"]): falla(409, "ya_calificada")
    if fecha_de(c["creado"]) < hoy() - dt.timedelta(days=7): falla(400, "fuera_de_tiempo")
    k = nuevo("calificaciones", id_salon=ctx.sid, id_cobro=c["id"], id_clienta=cid, estrellas=estrellas,
              comentario=txt(b, "comentario"), anonimo=booleano(b, "anonimo"), respuesta=None, creado=iso(ahora()))
    return ok(id=k["id"])

def responder_calificacion(ctx):
    k = fila("calificaciones", ctx.params[0], id_salon=ctx.sid)
    if DB["cobros"][k["id_cobro"]].get("id_colaborador") != ctx.uid and not ctx.tiene("gestion"): falla(403, "sin_permiso")
    k["respuesta"] = requerido(ctx.cuerpo, "texto")
    return ok()

# ---------------------------------------------------------------- money
def j_gasto(g):
    return {"id": g["id"], "fecha": g["fecha"], "categoria": g["categoria"], "concepto": g["concepto"], "monto": float(g["monto"])}

def gastos(ctx):
    ctx.exige("finanzas", "gestion")
    desde, hasta = rango(ctx, "mes")
    res = [g for g in filas("gastos", id_salon=ctx.sid) if en(g["fecha"], desde, hasta)]
    return {"gastos": [j_gasto(g) for g in sorted(res, key=lambda g: (g["fecha"], g["id"]), reverse=True)]}

def datos_gasto(b):
    cat, monto = txt(b, "categoria"), num(b, "monto")
    if not cat: falla(400, "falta_categoria")
    if monto is None or monto <= 0: falla(400, "monto_invalido")
    return cat, txt(b, "concepto") or cat, monto

def crear_gasto(ctx):
    ctx.exige("finanzas", "gestion")
    cat, concepto, monto = datos_gasto(ctx.cuerpo)
    g = nuevo("gastos", id_salon=ctx.sid, fecha=iso(hoy()), categoria=cat, concepto=concepto, monto=monto, id_usuario=ctx.uid)
    return ok(gasto=j_gasto(g))

def borrar_gasto(ctx):
    ctx.exige("finanzas", "gestion")
    del DB["gastos"][fila("gastos", ctx.params[0], id_salon=ctx.sid)["id"]]
    return ok()

def crear_pago(ctx):
    ctx.exige("finanzas")
    b = ctx.cuerpo
    uid, monto, concepto = entero(b, "id_colaborador"), num(b, "monto"), txt(b, "concepto")
    if uid is None or not miembro(uid, ctx.sid) or miembro(uid, ctx.sid)["rol"] == "cliente": falla(400, "colaborador_no_existe")
    if monto is None or monto <= 0: falla(400, "monto_invalido")
    if concepto not in CONCEPTOS_PAGO: falla(400, "falta_campo")
    p = nuevo("pagos", id_salon=ctx.sid, id_colaborador=uid, concepto=concepto, monto=monto, fecha=iso(hoy()),
              creado=iso(ahora()), registro=ctx.uid)
    return ok(pago={k: p[k] for k in ("id", "id_colaborador", "concepto", "monto", "fecha")})

def mis_gastos(ctx):
    desde, hasta = rango(ctx, "mes")
    res = sorted([g for g in filas("mis_gastos", id_usuario=ctx.uid) if en(g["fecha"], desde, hasta)],
                 key=lambda g: (g["fecha"], g["id"]), reverse=True)
    cats = {}
    for g in res: cats[g["categoria"]] = cats.get(g["categoria"], 0) + g["monto"]
    return {"periodo": {"desde": iso(desde), "hasta": iso(hasta), "dias": (hasta - desde).days + 1},
            "gastos": [j_gasto(g) for g in res], "total": r2(sum(g["monto"] for g in res)),
            "por_categoria": [{"categoria": k, "total": r2(v)} for k, v in sorted(cats.items(), key=lambda x: -x[1])],
            "categorias": CONF["categorias_mis_gastos"]}

def crear_mi_gasto(ctx):
    cat, concepto, monto = datos_gasto(ctx.cuerpo)
    g = nuevo("mis_gastos", id_usuario=ctx.uid, fecha=iso(hoy()), categoria=cat, concepto=concepto, monto=monto)
    return ok(gasto=j_gasto(g))

def borrar_mi_gasto(ctx):
    del DB["mis_gastos"][fila("mis_gastos", ctx.params[0], id_usuario=ctx.uid)["id"]]
    return ok()

def sumas(lista, clave, valor="monto"):
    d = {}
    for x in lista: d[x[clave]] = d.get(x[clave], 0) + x[valor]
    return d

def finanzas(ctx):
    ctx.exige("finanzas")
    desde, hasta = rango(ctx, "mes")
    cs = [c for c in cobros_vivos(ctx.sid) if en(c["creado"], desde, hasta)]
    gs = [g for g in filas("gastos", id_salon=ctx.sid) if en(g["fecha"], desde, hasta)]
    cols = [fin_colab(ctx.sid, m, desde, hasta) for m in miembros_salon(ctx.sid) if m["rol"] != "dueno"]
    ingresos, propinas = sum(c["monto"] for c in cs), sum(c.get("propina") or 0 for c in cs)
    comisiones = sum(c.get("comision") or 0 for c in cs)
    prop_colab = sum(c.get("propina_colab") or 0 for c in cs)
    sueldos, ajustes = sum(f["_sueldo"] for f in cols), sum(f["ajustes"] for f in cols)
    recibido, gasto = sum(f["recibido"] for f in cols), sum(g["monto"] for g in gs)
    directos = [c for c in cs if c.get("cobrado_por") == "colaborador"]
    utilidad = ingresos + propinas - prop_colab - comisiones - sueldos - ajustes - gasto + recibido
    return {"ingresos": r2(ingresos), "cobros": len(cs), "propinas": r2(propinas), "comisiones": r2(comisiones),
            "sueldos": r2(sueldos), "gastos": r2(gasto), "utilidad": r2(utilidad),
            "por_pagar_colaboradores": r2(sum(max(f["saldo"], 0) for f in cols)),
            "renta_por_cobrar": r2(sum(max(f["cargo"] - f["recibido"], 0) for f in cols)),
            "colaboradores": [{k: v for k, v in f.items() if not k.startswith("_")} for f in cols],
            "cobrado_directo": r2(sum(c["monto"] for c in directos)),
            "por_cobrar_colaboradores": r2(sum(c["monto"] - (c.get("comision") or 0) for c in directos)),
            "cargos_colaboradoras": r2(sum(f["cargo"] for f in cols)), "ajustes": r2(ajustes),
            "insumos_estimados": r2(sum(DB["servicios"][c["id_servicio"]].get("costo_insumos") or 0
                                        for c in cs if c.get("id_servicio") in DB["servicios"])),
            "gastos_por_categoria": [{"categoria": k, "total": r2(v)} for k, v in sumas(gs, "categoria").items()],
            "por_metodo": [{"metodo": k, "total": r2(v)} for k, v in sumas(cs, "metodo").items()]}

def cifras(sid, desde, hasta):
    cs = [c for c in cobros_vivos(sid) if en(c["creado"], desde, hasta)]
    ing = sum(c["monto"] for c in cs)
    return {"desde": iso(desde), "hasta": iso(hasta), "cobros": len(cs), "ingresos": r2(ing),
            "comisiones": r2(sum(c.get("comision") or 0 for c in cs)),
            "gastos": r2(sum(g["monto"] for g in filas("gastos", id_salon=sid) if en(g["fecha"], desde, hasta))),
            "ticket_promedio": r2(ing / len(cs)) if cs else 0.0}, cs

def finanzas_detalle(ctx):
    ctx.exige("finanzas")
    desde, hasta = rango(ctx, "mes")
    largo = (hasta - desde).days + 1
    actual, cs = cifras(ctx.sid, desde, hasta)
    anterior, _ = cifras(ctx.sid, desde - dt.timedelta(days=largo), desde - dt.timedelta(days=1))
    por_serv = {}
    for c in cs:
        n = DB["servicios"][c["id_servicio"]]["nombre"] if c.get("id_servicio") in DB["servicios"] else c["concepto"]
        v = por_serv.setdefault(n, [0, 0.0])
        v[0] += 1
        v[1] += c["monto"]
    por_dia = {}
    for c in cs:
        v = por_dia.setdefault(c["creado"][:10], [0, 0.0])
        v[0] += 1
        v[1] += c["monto"]
    mios = sum(g["monto"] for g in filas("mis_gastos", id_usuario=ctx.uid) if en(g["fecha"], desde, hasta))
    return {"actual": actual, "anterior": anterior,
            "por_servicio": sorted([{"nombre": k, "cobros": v[0], "total": r2(v[1])} for k, v in por_serv.items()],
                                   key=lambda x: -x["total"]),
            "por_dia": [{"dia": k, "cobros": v[0], "total": r2(v[1])} for k, v in sorted(por_dia.items())], "mis_gastos": r2(mios)}

# ---------------------------------------------------------------- inicio and the client's view
def periodo(cs):
    return {"cobros": len(cs), "total": r2(sum(c["monto"] for c in cs)), "propinas": r2(sum(c.get("propina") or 0 for c in cs))}

def proximo_cumple(s, h):
    m = re.search(r"(\d\d)-(\d\d)$", s or "")
    if not m: return None
    for anio in (h.year, h.year + 1):
        try:
            d = dt.date(anio, int(m.group(1)), int(m.group(2)))
        except ValueError:
            continue
        if d >= h: return d
    return None

def inicio(ctx):
    h, ve_todo = hoy(), ctx.tiene("gestion") or ctx.tiene("finanzas")
    todos = mis_cobros(ctx, cobros_vivos(ctx.sid))
    de = lambda a, b: [c for c in todos if en(c["creado"], a, b)]
    mes0 = h.replace(day=1)
    mes_ant0 = (mes0 - dt.timedelta(days=1)).replace(day=1)
    mes_ant1 = min(mes_ant0 + dt.timedelta(days=h.day - 1), mes0 - dt.timedelta(days=1))
    lunes = h - dt.timedelta(days=h.weekday())
    sem, sem_ant = de(lunes, h), de(lunes - dt.timedelta(days=7), h - dt.timedelta(days=7))
    mes, mes_ant = de(mes0, h), de(mes_ant0, mes_ant1)
    semana = []
    for i in range(6, -1, -1):
        d = h - dt.timedelta(days=i)
        semana.append({"dia": iso(d), "etiqueta": DIAS[d.weekday()], "total": r2(sum(c["monto"] for c in de(d, d)))})
    citas_hoy = sorted([c for c in filas("citas", id_salon=ctx.sid) if en(c["inicio"], h, h)
                        and (ve_todo or c["id_colaborador"] == ctx.uid)], key=lambda c: c["inicio"])
    cls = filas("clientas", id_salon=ctx.sid)
    cumples = []
    for c in cls:
        d = proximo_cumple(c.get("cumpleanos"), h) if visible(c) else None
        if d and (d - h).days <= 7: cumples.append({"id": c["id"], "nombre": c["nombre"], "cumpleanos": c["cumpleanos"]})
    res = {"permisos": ctx.m["permisos"], "hoy": periodo(de(h, h)), "mes": periodo(mes), "semana": semana,
           "por_metodo": [{"metodo": k, "total": r2(v)} for k, v in sumas(mes, "metodo").items()],
           "ultimos_cobros": [j_cobro(c) for c in sorted(todos, key=lambda c: c["creado"], reverse=True)[:5]],
           "citas_hoy": [j_cita(c) for c in citas_hoy],
           "clientas": {"total": len(cls), "nuevas_mes": sum(1 for c in cls if en(c.get("creado"), mes0, h))},
           "cumpleanos": cumples,
           "semana_actual": {"cobros": len(sem), "total": r2(sum(c["monto"] for c in sem)),
                             "vs_pasada_pct": pct(sum(c["monto"] for c in sem), sum(c["monto"] for c in sem_ant)),
                             "pasada": r2(sum(c["monto"] for c in sem_ant))},
           "mes_vs_pasado_pct": pct(sum(c["monto"] for c in mes), sum(c["monto"] for c in mes_ant)),
           "mis_metricas": metricas(ctx.sid, ctx.uid, mes0, h) if ctx.tiene("atiende") else None,
           "preguntas_sin_leer": sum(1 for x in DB["mensajes"].values() if not x.get("leido") and x["autor"] != ctx.uid
                                     and ctx.uid in participantes(DB["hilos"].get(x["id_hilo"]))),
           "por_resolver": {"acuerdos": len(filas("propuestas", id_salon=ctx.sid, id_colaborador=ctx.uid, estado="pendiente")),
                            "cancelaciones": sum(1 for k in filas("cancelaciones", id_salon=ctx.sid) if me_toca(ctx, k)),
                            "reglamento": 1 if falta_aceptar_reglamento(ctx) else 0}}
    if ctx.tiene("gestion"):
        rank = []
        for m in miembros_salon(ctx.sid):
            if "atiende" in m["permisos"]:
                mm = metricas(ctx.sid, m["id_usuario"], mes0, h)
                u = DB["usuarios"][m["id_usuario"]]
                rank.append({"id": u["id"], "nombre": u["nombre"], "ingresos": mm["ingresos"], "cobros": mm["cobros"],
                             "clientas_activas": mm["clientas_activas"], "foto": u.get("foto")})
        res["colaboradores"] = sorted(rank, key=lambda r: -r["ingresos"])
        res["incidencias_pendientes"] = len(filas("incidencias", id_salon=ctx.sid, estado="solicitada"))
    return res

def mi(ctx):
    cid = ctx.m.get("id_clienta")
    c = DB["clientas"].get(cid)
    cobs = sorted(cobros_vivos(ctx.sid, id_clienta=cid), key=lambda x: x["creado"], reverse=True) if c else []
    visitas = []
    for x in cobs:
        k = next(iter(filas("calificaciones", id_cobro=x["id"])), None)
        visitas.append({"id": x["id"], "concepto": x["concepto"], "monto": float(x["monto"]), "metodo": x["metodo"],
                        "fecha": x["creado"], "colaborador": ref_u(x.get("id_colaborador")),
                        "calificable": k is None and fecha_de(x["creado"]) >= hoy() - dt.timedelta(days=7),
                        "calificacion": {"estrellas": k["estrellas"], "comentario": k.get("comentario"), "anonima": bool(k.get("anonimo")),
                                         "respuesta": k.get("respuesta")} if k else None})
    prox = sorted([x for x in filas("citas", id_salon=ctx.sid, id_clienta=cid) if x["inicio"] >= iso(ahora())
                   and x["estado"] not in ("cancelada", "no_vino")], key=lambda x: x["inicio"]) if c else []
    return {"salon": j_salon(ctx.s),
            "clienta": {"nombre": c["nombre"], "visitas": len(cobs), "total": r2(sum(x["monto"] for x in cobs)),
                        "ultima_visita": cobs[0]["creado"][:10] if cobs else None, "cumpleanos": c.get("cumpleanos")} if c else None,
            "visitas": visitas,
            "proximas_citas": [{"id": x["id"], "inicio": x["inicio"], "estado": x["estado"],
                                "colaborador": DB["usuarios"].get(x["id_colaborador"], {}).get("nombre", ""),
                                "servicio": (ref_serv(x.get("id_servicio")) or {}).get("nombre")} for x in prox]}

# ---------------------------------------------------------------- incidencias and reglamento
def j_incidencia(i):
    return {"id": i["id"], "tipo": i["tipo"], "fecha": i["fecha"], "fecha_fin": i.get("fecha_fin"), "dias": i.get("dias") or 1,
            "minutos": i.get("minutos"), "con_goce": i.get("con_goce"), "monto": float(i.get("monto") or 0),
            "nota": i.get("nota"), "estado": i["estado"], "respuesta": i.get("respuesta"), "colaborador": ref_u(i["id_usuario"])}

def incidencias(ctx):
    res = filas("incidencias", id_salon=ctx.sid)
    if not ctx.tiene("gestion"): res = [i for i in res if i["id_usuario"] == ctx.uid]
    return {"incidencias": [j_incidencia(i) for i in sorted(res, key=lambda i: (i["fecha"], i["id"]), reverse=True)]}

def vigente(sid):
    return next((r for r in sorted(filas("reglamentos", id_salon=sid), key=lambda r: -r["version"]) if r["estado"] == "vigente"), None)

def respuesta_reglamento(uid, r):
    return next((x for x in filas("respuestas_reglamento", id_usuario=uid, id_reglamento=r["id"], version=r["version"])), None)

def falta_aceptar_reglamento(ctx):
    r = vigente(ctx.sid)
    if not r or ctx.m["rol"] == "dueno": return False
    x = respuesta_reglamento(ctx.uid, r)
    return not (x and x["acepta"])

def crear_incidencia(ctx):
    b = ctx.cuerpo
    tipo = requerido(b, "tipo")
    gestion = ctx.tiene("gestion")
    if tipo not in TIPOS_INC or (not gestion and tipo not in SOLICITABLES): falla(400, "tipo_invalido")
    desde = fecha_de(requerido(b, "fecha"))
    hasta = fecha_de(b["fecha_fin"]) if txt(b, "fecha_fin") else None
    if hasta and hasta < desde: falla(400, "fechas_invertidas")
    nota = txt(b, "nota")
    if tipo in CON_NOTA and not nota: falla(400, "falta_detalle")
    uid = (entero(b, "id_usuario") or ctx.uid) if gestion else ctx.uid
    m = miembro(uid, ctx.sid)
    if not m or m["rol"] == "cliente": falla(400, "colaborador_no_existe")
    monto = num(b, "monto", 0.0) or 0.0
    if monto < 0: falla(400, "descuento_sin_reglamento")
    r = vigente(ctx.sid)
    acepto = r and respuesta_reglamento(uid, r) and respuesta_reglamento(uid, r)["acepta"]
    regla = next((x for x in (r or {}).get("reglas", []) if x["aplica"] == tipo and x.get("unidad") == "dias"), None)
    if not gestion and acepto and regla and (desde - hoy()).days < regla["valor"]: falla(400, "fuera_de_reglamento")
    estado = ("aprobada" if tipo in SOLICITABLES else "registrada") if gestion else "solicitada"
    i = nuevo("incidencias", id_salon=ctx.sid, id_usuario=uid, tipo=tipo, fecha=iso(desde), fecha_fin=iso(hasta),
              dias=((hasta - desde).days + 1) if hasta else 1, minutos=entero(b, "minutos"), con_goce=b.get("con_goce"),
              monto=monto, nota=nota, estado=estado, respuesta=None, registro=ctx.uid)
    regla_inc = next((x for x in (r or {}).get("reglas", []) if x["aplica"] == tipo), None)
    if regla_inc and estado == "registrada":
        extra = f", {i['minutos']} min" if i["minutos"] else ""
        nuevo("eventos_regla", id_salon=ctx.sid, regla=regla_inc["clave"], titulo=regla_inc["titulo"], creado=iso(ahora()),
              detalle=f"{DB['usuarios'][uid]['nombre']}: {tipo.replace('_', ' ')} el {desde:%d/%m}{extra}.")
    if not gestion:
        for x in miembros_salon(ctx.sid):
            if "gestion" in x["permisos"]:
                aviso(x["id_usuario"], "incidencia", "Nueva solicitud", f"{ctx.u['nombre']} pide {tipo} desde el {desde:%d/%m}.", i["id"])
    return ok(incidencia=j_incidencia(i))

def resolver_incidencia(ctx):
    ctx.exige("gestion")
    i = fila("incidencias", ctx.params[0], id_salon=ctx.sid)
    estado = requerido(ctx.cuerpo, "estado")
    if estado not in ("aprobada", "rechazada", "registrada"): falla(400, "estado_invalido")
    i["estado"], i["respuesta"] = estado, txt(ctx.cuerpo, "respuesta")
    aviso(i["id_usuario"], "incidencia", f"Tu solicitud fue {estado}", f"{i['tipo'].capitalize()} del {i['fecha']}: {estado}.", i["id"])
    return ok(incidencia=j_incidencia(i))

def borrar_incidencia(ctx):
    i = fila("incidencias", ctx.params[0], id_salon=ctx.sid)
    if not ctx.tiene("gestion") and (i["id_usuario"] != ctx.uid or i["estado"] != "solicitada"): falla(403, "sin_permiso")
    del DB["incidencias"][i["id"]]
    return ok()

def reglamento(ctx):
    r = vigente(ctx.sid)
    if not r: return {"vigente": None, "mi_respuesta": None, "equipo": None, "eventos": []}
    mia = respuesta_reglamento(ctx.uid, r)
    res = {"vigente": {k: r.get(k) for k in ("id", "version", "titulo", "texto", "estado", "publicado", "reglas")},
           "mi_respuesta": {"acepta": mia["acepta"], "comentario": mia.get("comentario"), "respondido": mia["respondido"]} if mia else None,
           "equipo": None,
           "eventos": [{k: e[k] for k in ("regla", "titulo", "detalle", "creado")}
                       for e in sorted(filas("eventos_regla", id_salon=ctx.sid), key=lambda e: e["creado"], reverse=True)]}
    if ctx.tiene("gestion"):
        res["equipo"] = []
        for m in miembros_salon(ctx.sid):
            if m["rol"] == "dueno": continue
            u, x = DB["usuarios"][m["id_usuario"]], respuesta_reglamento(m["id_usuario"], r)
            res["equipo"].append({"id": u["id"], "nombre": u["nombre"], "foto": u.get("foto"),
                                  "respuesta": {"acepta": x["acepta"], "comentario": x.get("comentario")} if x else None})
    return res

def responder_reglamento(ctx):
    r = vigente(ctx.sid)
    if not r: falla(404, "no_encontrado")
    acepta, comentario = booleano(ctx.cuerpo, "acepta"), txt(ctx.cuerpo, "comentario")
    if not acepta and not comentario: falla(400, "falta_comentario")
    x = respuesta_reglamento(ctx.uid, r)
    if x and x["acepta"]: falla(409, "ya_aceptado")
    if x: del DB["respuestas_reglamento"][x["id"]]
    nuevo("respuestas_reglamento", id_usuario=ctx.uid, id_reglamento=r["id"], version=r["version"], acepta=acepta,
          comentario=(comentario or "")[:500] or None, respondido=iso(ahora()))
    return ok()

# ---------------------------------------------------------------- preguntas (threads about a cita)
def participantes(h): return (h["autor"], h["para"]) if h else ()

def j_mensaje(x):
    return {"id": x["id"], "texto": x["texto"], "mio": x["autor"] == YO["uid"], "autor": ref_u(x["autor"]),
            "creado": x["creado"], "leido": x.get("leido")}

def j_hilo(h):
    ms = sorted(filas("mensajes", id_hilo=h["id"]), key=lambda x: x["id"])
    otro = h["para"] if h["autor"] == YO["uid"] else h["autor"]
    ultimo = ms[-1] if ms else None
    return {"id": h["id"], "ref": {"tipo": "cita", "id": h["id_cita"]}, "asunto": h["asunto"], "con": ref_u(otro),
            "autor": ref_u(h["autor"]), "ultimo": {"texto": ultimo["texto"], "mio": ultimo["autor"] == YO["uid"], "creado": ultimo["creado"]} if ultimo else None,
            "sin_leer": sum(1 for x in ms if x["autor"] != YO["uid"] and not x.get("leido")), "actualizado": h["actualizado"]}

def resp_hilo(h):
    return {"hilo": j_hilo(h), "cita": j_cita(DB["citas"][h["id_cita"]]) if h["id_cita"] in DB["citas"] else None,
            "mensajes": [j_mensaje(x) for x in sorted(filas("mensajes", id_hilo=h["id"]), key=lambda x: x["id"])]}

def hilo_mio(ctx, hid):
    h = fila("hilos", hid, id_salon=ctx.sid)
    if ctx.uid not in participantes(h): falla(403, "sin_permiso")
    return h

def escribir(ctx, h, texto):
    nuevo("mensajes", id_hilo=h["id"], autor=ctx.uid, texto=texto, creado=iso(ahora()), leido=None)
    h["actualizado"] = iso(ahora())
    otro = h["para"] if h["autor"] == ctx.uid else h["autor"]
    aviso(otro, "pregunta", f"Pregunta de {ctx.u['nombre']}", texto[:140], h["id"])

def preguntas(ctx):
    cita = ctx.q("cita")
    res = [h for h in filas("hilos", id_salon=ctx.sid) if ctx.uid in participantes(h) and (cita is None or str(h["id_cita"]) == cita)]
    return {"hilos": [j_hilo(h) for h in sorted(res, key=lambda h: h["actualizado"], reverse=True)]}

def hilo(ctx):
    h = hilo_mio(ctx, ctx.params[0])
    for x in filas("mensajes", id_hilo=h["id"]):
        if x["autor"] != ctx.uid and not x.get("leido"): x["leido"] = iso(ahora())
    return resp_hilo(h)

def responder_hilo(ctx):
    h = hilo_mio(ctx, ctx.params[0])
    escribir(ctx, h, requerido(ctx.cuerpo, "texto"))
    return resp_hilo(h)

def preguntar_cita(ctx):
    c = fila("citas", ctx.params[0], id_salon=ctx.sid)
    texto = requerido(ctx.cuerpo, "texto")
    para = entero(ctx.cuerpo, "id_para")
    if para is None: para = c["id_colaborador"] if c["id_colaborador"] != ctx.uid else c.get("agendo")
    if para == ctx.uid: falla(400, "es_para_ti")
    persona_del_salon(ctx, para)
    h = next((x for x in filas("hilos", id_salon=ctx.sid, id_cita=c["id"]) if set(participantes(x)) == {ctx.uid, para}), None)
    if not h:
        ini = dt_de(c["inicio"])
        partes = [(ref_serv(c.get("id_servicio")) or {}).get("nombre", "Cita"), (ref_clienta(c.get("id_clienta")) or {}).get("nombre"),
                  f"{ini:%d/%m %H:%M}"]
        h = nuevo("hilos", id_salon=ctx.sid, id_cita=c["id"], autor=ctx.uid, para=para,
                  asunto=" · ".join(p for p in partes if p), actualizado=iso(ahora()))
    escribir(ctx, h, texto)
    return resp_hilo(h)

# ---------------------------------------------------------------- pendientes and avisos
def j_pendiente(p):
    return {"id": p["id"], "titulo": p["titulo"], "nota": p.get("nota"), "cuando": p["cuando"], "cadencia": p["cadencia"],
            "estado": p["estado"], "clienta": ref_clienta(p.get("id_clienta"))}

def pendientes(ctx):
    res = sorted(filas("pendientes", id_usuario=ctx.uid, id_salon=ctx.sid), key=lambda p: p["cuando"])
    return {"pendientes": [j_pendiente(p) for p in res]}

def crear_pendiente(ctx):
    b = ctx.cuerpo
    titulo, cuando, cad = requerido(b, "titulo"), dt_de(b.get("cuando")), txt(b, "cadencia") or ""
    if cad not in CADENCIAS: falla(400, "cadencia_invalida")
    cid = entero(b, "id_clienta")
    if cid is not None: fila("clientas", cid, id_salon=ctx.sid)
    p = nuevo("pendientes", id_usuario=ctx.uid, id_salon=ctx.sid, titulo=titulo, nota=txt(b, "nota"), cuando=iso(cuando),
              cadencia=cad, estado="activo", id_clienta=cid, avisado=None)
    return ok(pendiente=j_pendiente(p))

def cambiar_pendiente(ctx):
    p = fila("pendientes", ctx.params[0], id_usuario=ctx.uid)
    estado = requerido(ctx.cuerpo, "estado")
    if estado not in ("activo", "pausado", "terminado"): falla(400, "estado_invalido")
    p["estado"] = estado
    return ok(pendiente=j_pendiente(p))

def borrar_pendiente(ctx):
    del DB["pendientes"][fila("pendientes", ctx.params[0], id_usuario=ctx.uid)["id"]]
    return ok()

def avisos(ctx):
    n = ahora()
    for p in filas("pendientes", id_usuario=ctx.uid):
        if p["estado"] == "activo" and p["cuando"] <= iso(n) and p.get("avisado") != p["cuando"]:
            aviso(ctx.uid, "pendiente", p["titulo"], p.get("nota") or "Tienes un pendiente.", p["id"])
            p["avisado"] = p["cuando"]
            paso = CADENCIAS[p["cadencia"]]
            if paso:
                siguiente = dt_de(p["cuando"])
                while siguiente <= n:
                    siguiente += dt.timedelta(days=paso)
                p["cuando"] = iso(siguiente)
    res = [a for a in filas("avisos", id_usuario=ctx.uid) if not a.get("entregado")]
    for a in res: a["entregado"] = True
    return {"avisos": [{k: a[k] for k in ("id", "tipo", "titulo", "texto", "ref", "creado")} for a in res]}

# ---------------------------------------------------------------- insumos and proveedores
def j_insumo(i):
    est = r2(i["cantidad"] * i["precio"]) if i.get("precio") is not None else None
    anoto = usuario_de(i.get("anoto"))
    return {"id": i["id"], "producto": i["producto"], "cantidad": float(i["cantidad"]), "unidad": i.get("unidad"),
            "precio": i.get("precio"), "estimado": est, "estado": i["estado"], "pagado": i.get("pagado"),
            "comprado": i.get("comprado"), "anoto": anoto["nombre"] if anoto else None, "id_proveedor": i.get("id_proveedor"),
            "fuera_lista": bool(i.get("fuera_lista")), "no_hallado": int(i.get("no_hallado") or 0), "ultimo_precio": i.get("ultimo_precio")}

def j_proveedor(p):
    falta = [i for i in filas("insumos", id_salon=p["id_salon"], id_proveedor=p["id"]) if i["estado"] == "pendiente"]
    return {"id": p["id"], "nombre": p["nombre"], "telefono": p.get("telefono"), "direccion": p.get("direccion"),
            "que_vende": p.get("que_vende"), "foto": p.get("foto"), "activo": p.get("activo", True), "pendientes": len(falta),
            "estimado": r2(sum(i["cantidad"] * (i.get("precio") or 0) for i in falta))}

def insumos(ctx):
    todos = filas("insumos", id_salon=ctx.sid)
    falta = [i for i in todos if i["estado"] == "pendiente"]
    hace30 = iso(hoy() - dt.timedelta(days=30))
    comprados = sorted([i for i in todos if i["estado"] == "comprado" and (i.get("comprado") or "") >= hace30],
                       key=lambda i: i.get("comprado") or "", reverse=True)
    en_lista = {plano(i["producto"]) for i in falta}
    vistos, sug = set(en_lista), []
    for i in sorted(todos, key=lambda i: i["id"], reverse=True):
        if i["estado"] == "comprado" and plano(i["producto"]) not in vistos:
            vistos.add(plano(i["producto"]))
            sug.append({"producto": i["producto"], "unidad": i.get("unidad"), "precio": i.get("ultimo_precio") or i.get("precio")})
    sug += [s for s in CONF["sugerencias_insumos"] if plano(s["producto"]) not in vistos]
    return {"falta": [j_insumo(i) for i in falta], "comprados": [j_insumo(i) for i in comprados],
            "total_estimado": r2(sum(i["cantidad"] * (i.get("precio") or 0) for i in falta)), "sugerencias": sug,
            "puede_comprar": ctx.tiene("gestion") or ctx.tiene("finanzas"),
            "proveedores": [j_proveedor(p) for p in filas("proveedores", id_salon=ctx.sid) if p.get("activo", True)]}

def datos_insumo(ctx, b):
    producto, cantidad, precio = requerido(b, "producto"), num(b, "cantidad"), num(b, "precio")
    if cantidad is None or cantidad <= 0: falla(400, "cantidad_invalida")
    if precio is not None and precio < 0: falla(400, "monto_invalido")
    prov = entero(b, "id_proveedor") or None
    if prov is not None and not fila("proveedores", prov, id_salon=ctx.sid).get("activo", True): falla(400, "proveedor_archivado")
    return {"producto": producto, "cantidad": cantidad, "unidad": txt(b, "unidad"), "precio": precio, "id_proveedor": prov}

def crear_insumo(ctx):
    i = nuevo("insumos", id_salon=ctx.sid, estado="pendiente", anoto=ctx.uid, fuera_lista=False, no_hallado=0,
              ultimo_precio=None, **datos_insumo(ctx, ctx.cuerpo))
    return ok(insumo=j_insumo(i))

def editar_insumo(ctx):
    i = fila("insumos", ctx.params[0], id_salon=ctx.sid)
    i.update(datos_insumo(ctx, ctx.cuerpo))
    return ok(insumo=j_insumo(i))

def borrar_insumo(ctx):
    del DB["insumos"][fila("insumos", ctx.params[0], id_salon=ctx.sid)["id"]]
    return ok()

def gasto_insumos(ctx, monto, concepto):
    if monto <= 0: return None
    return nuevo("gastos", id_salon=ctx.sid, fecha=iso(hoy()), categoria="Insumos", concepto=concepto[:120], monto=r2(monto),
                 id_usuario=ctx.uid)

def comprar_insumos(ctx):
    ctx.exige("gestion", "finanzas")
    compras = ctx.cuerpo.get("compras")
    if not isinstance(compras, list) or not compras: falla(400, "falta_campo")
    elegidos = []
    for c in compras:
        i = fila("insumos", entero(c, "id") or 0, id_salon=ctx.sid)
        if i["estado"] != "pendiente": falla(409, "ya_comprado")
        pagado = num(c, "pagado")
        if pagado is not None and pagado < 0: falla(400, "monto_invalido")
        elegidos.append((i, pagado if pagado is not None else r2(i["cantidad"] * (i.get("precio") or 0))))
    for i, pagado in elegidos:
        unit = r2(pagado / i["cantidad"]) if i["cantidad"] else None
        i.update(estado="comprado", pagado=pagado, comprado=iso(hoy()), ultimo_precio=unit or i.get("ultimo_precio"))
    g = gasto_insumos(ctx, sum(p for _, p in elegidos), "Insumos: " + ", ".join(i["producto"] for i, _ in elegidos))
    return {"ok": True, "gasto": {"id": g["id"], "monto": g["monto"], "concepto": g["concepto"]} if g else None}

def registrar_compra(ctx):
    ctx.exige("gestion", "finanzas")
    b = ctx.cuerpo
    uuid_compra = requerido(b, "uuid")
    ya = next((c for c in filas("compras", id_salon=ctx.sid) if c["uuid"] == uuid_compra), None)
    if ya: return {"compra": ya["resumen"]}
    prov = fila("proveedores", entero(b, "id_proveedor"), id_salon=ctx.sid) if entero(b, "id_proveedor") else None
    planeado = total = por_precio = fuera = 0.0
    cambios, comprados, no_hallados = [], 0, []
    encontrados = [(fila("insumos", entero(e, "id") or 0, id_salon=ctx.sid), e) for e in b.get("encontrados") or []]
    for i, e in encontrados:
        if i["estado"] != "pendiente": falla(409, "ya_comprado")
        if (num(e, "cantidad") or 0) <= 0: falla(400, "cantidad_invalida")
    for x in b.get("extras") or []:
        if (num(x, "cantidad") or 0) <= 0: falla(400, "cantidad_invalida")
        requerido(x, "producto")
    for i, e in encontrados:
        cant, precio = num(e, "cantidad"), num(e, "precio") or 0.0
        antes = i.get("precio") if i.get("precio") is not None else i.get("ultimo_precio")
        planeado += i["cantidad"] * (antes or 0)
        total += cant * precio
        if antes is not None and precio and abs(precio - antes) >= 0.005:
            cambios.append({"producto": i["producto"], "antes": float(antes), "ahora": precio, "diferencia": r2((precio - antes) * cant)})
            por_precio += (precio - antes) * cant
        i.update(estado="comprado", cantidad=cant, pagado=r2(cant * precio), comprado=iso(hoy()), ultimo_precio=precio or i.get("ultimo_precio"))
        comprados += 1
    for nid in b.get("no_encontrados") or []:
        i = DB["insumos"].get(nid)
        if i and i["id_salon"] == ctx.sid and i["estado"] == "pendiente":
            i["no_hallado"] = int(i.get("no_hallado") or 0) + 1
            no_hallados.append(i["producto"])
    for x in b.get("extras") or []:
        cant, precio = num(x, "cantidad"), num(x, "precio") or 0.0
        nuevo("insumos", id_salon=ctx.sid, producto=requerido(x, "producto"), cantidad=cant, unidad=txt(x, "unidad"), precio=precio,
              estado="comprado", pagado=r2(cant * precio), comprado=iso(hoy()), anoto=ctx.uid, id_proveedor=prov["id"] if prov else None,
              fuera_lista=True, no_hallado=0, ultimo_precio=precio)
        fuera += cant * precio
        comprados += 1
    g = gasto_insumos(ctx, total + fuera, "Compra de insumos" + (f" en {prov['nombre']}" if prov else ""))
    c = nuevo("compras", id_salon=ctx.sid, uuid=uuid_compra)
    c["resumen"] = {"id": c["id"], "proveedor": prov["nombre"] if prov else None, "planeado": r2(planeado), "total": r2(total + fuera),
                    "fuera_lista": r2(fuera), "por_precio": r2(por_precio), "cambios_precio": cambios, "no_encontrados": no_hallados,
                    "comprados": comprados, "id_gasto": g["id"] if g else None}
    return {"compra": c["resumen"]}

def proveedores(ctx):
    return {"proveedores": [j_proveedor(p) for p in filas("proveedores", id_salon=ctx.sid) if p.get("activo", True)]}

def datos_proveedor(b):
    return {"nombre": requerido(b, "nombre"), "telefono": txt(b, "telefono"), "direccion": txt(b, "direccion"),
            "que_vende": txt(b, "que_vende")}

def crear_proveedor(ctx):
    p = nuevo("proveedores", id_salon=ctx.sid, foto=None, activo=True, **datos_proveedor(ctx.cuerpo))
    return {"proveedor": j_proveedor(p)}

def editar_proveedor(ctx):
    p = fila("proveedores", ctx.params[0], id_salon=ctx.sid)
    b = ctx.cuerpo
    if "nombre" in b: p.update(datos_proveedor(b))
    if "activo" in b:
        p["activo"] = booleano(b, "activo", True)
    elif "nombre" not in b: falla(400, "falta_campo")
    return {"proveedor": j_proveedor(p)}

# ---------------------------------------------------------------- cursos, planes, catalogo
def lecciones_de(curso): return [l for u in curso["unidades"] for l in u["lecciones"]]

def hecha(uid, lid):
    p = next(iter(filas("progreso", id_usuario=uid, id_leccion=lid)), None)
    return bool(p and p["completada"])

def j_curso_resumen(c, uid):
    ls = lecciones_de(c)
    hechas = sum(1 for l in ls if hecha(uid, l["id"]))
    porc, folio = (round(hechas * 100 / len(ls)) if ls else 0), f"C-{c['id']:03d}-{uid:05d}"
    return {"id": c["id"], "titulo": c["titulo"], "descripcion": c.get("descripcion", ""), "categoria": c.get("categoria", ""),
            "lecciones": len(ls), "hechas": hechas, "porcentaje": porc,
            "constancia": {"folio": folio, "verificar": f"https://academia.salon.test/constancias/{folio}"}
            if ls and hechas == len(ls) else None}

def cursos(ctx): return {"cursos": [j_curso_resumen(c, ctx.uid) for c in DB["cursos"].values()]}

def curso(ctx):
    c = fila("cursos", ctx.params[0])
    giro = ctx.s["giro"]
    unidades = []
    for u in c["unidades"]:
        ls = []
        for l in u["lecciones"]:
            ls.append({"id": l["id"], "titulo": l["titulo"], "tipo": l["tipo"], "completada": hecha(ctx.uid, l["id"]),
                       "de_tu_giro": (giro in l["giros"]) if l.get("giros") else None, "notas": l.get("notas"),
                       "video": l.get("video"), "texto": l.get("texto"), "archivo": l.get("archivo"), "enlace": l.get("enlace")})
        unidades.append({"id": u["id"], "titulo": u["titulo"], "lecciones": ls})
    return {"curso": j_curso_resumen(c, ctx.uid), "unidades": unidades}

def avance(ctx):
    lid = ctx.params[0]
    if not any(l["id"] == lid for c in DB["cursos"].values() for l in lecciones_de(c)): falla(404, "no_encontrado")
    p = next(iter(filas("progreso", id_usuario=ctx.uid, id_leccion=lid)), None) or \
        nuevo("progreso", id_usuario=ctx.uid, id_leccion=lid, completada=False, segundos=0)
    p["completada"] = p["completada"] or booleano(ctx.cuerpo, "completada")
    p["segundos"] += max(entero(ctx.cuerpo, "segundos") or 0, 0)
    return ok(completada=p["completada"], segundos=p["segundos"])

def entrar_academy(ctx): return {"url": f"https://academia.salon.test/entrar?c={generar_codigo(ctx.uid, 5)}"}

def planes(ctx):
    p, prueba = plan_de(ctx.s)
    base = rango_plan(ctx.s["plan"])
    usada = bool(ctx.s.get("prueba"))
    lista = [{"clave": x["clave"], "nombre": x["nombre"], "precio": int(x["precio"]), "para": x["para"], "incluye": x["incluye"],
              "es_actual": x["clave"] == p["clave"],
              "puede_probar": bool(x.get("se_prueba")) and not usada and rango_plan(x["clave"]) > base} for x in CONF["planes"]]
    return {"actual": j_plan_info(ctx.s), "planes": lista, "prueba_usada": usada, "dias_prueba": CONF["dias_prueba"],
            "puede_cambiar": ctx.m["rol"] == "dueno"}

def probar_plan(ctx):
    if ctx.m["rol"] != "dueno": falla(403, "sin_permiso")
    clave = requerido(ctx.cuerpo, "plan")
    if rango_plan(clave) < 0: falla(404, "no_encontrado")
    if rango_plan(clave) <= rango_plan(ctx.s["plan"]): falla(409, "ya_tienes_ese_plan")
    if ctx.s.get("prueba"): falla(409, "prueba_usada")
    if not catalogo(clave).get("se_prueba"): falla(403, "requiere_plan")
    ctx.s["prueba"] = {"plan": clave, "hasta": iso(hoy() + dt.timedelta(days=CONF["dias_prueba"]))}
    return {"usuario": j_usuario(ctx.u)}

def mi_catalogo(ctx):
    liga = url_publica(f"publico/catalogo/{ctx.sid}")
    servs = [s for s in filas("servicios", id_salon=ctx.sid) if s.get("activo", True)]
    lineas = "\n".join(f"• {s['nombre']}: ${s['precio']:,.0f}" for s in servs[:8])
    mensaje = f"¡Hola! Estos son los servicios de {ctx.s['nombre']}:\n{lineas}\nMíralos y agenda aquí: {liga}"
    return {"liga": liga, "mensaje": mensaje}

def pagina_catalogo(ctx):
    s = fila("salones", int(ctx.ruta.rsplit("/", 1)[-1]) if ctx.ruta.rsplit("/", 1)[-1].isdigit() else 0)
    filas_html = "".join(f"<li>{escape(x['nombre'])} · {x['duracion_min']} min · ${x['precio']:,.0f}</li>"
                         for x in filas("servicios", id_salon=s["id"]) if x.get("activo", True))
    return ("crudo", "text/html; charset=utf-8",
            f"<!doctype html><meta charset='utf-8'><h1>{escape(s['nombre'])}</h1><ul>{filas_html}</ul>".encode())

# ---------------------------------------------------------------- router
# (method, path, handler, access, plan module). Access: "libre" (no token), "user", "staff", "cliente".
RUTAS = [
    ("POST", "/auth/login", login, "libre", None),
    ("POST", "/auth/registro", registro, "libre", None),
    ("POST", "/auth/canjear", canjear, "libre", None),
    ("POST", "/auth/codigos", crear_codigo, "user", None),
    ("POST", "/auth/logout", logout, "user", None),
    ("GET", "/me", me, "user", None),
    ("POST", "/contexto", contexto, "user", None),
    ("GET", "/cuenta", cuenta, "user", None),
    ("POST", "/cuenta/eliminar", eliminar_cuenta, "user", None),
    ("GET", "/app/version", version, "libre", None),
    ("PUT", "/app/version", poner_version, "libre", None),
    ("POST", "/_reiniciar", reiniciar, "libre", None),
    ("GET", "/fotos/{s}", ver_foto, "libre", None),
    ("GET", "/publico/catalogo/{s}", pagina_catalogo, "libre", None),
    ("GET", "/publico/cita/{s}", pagina_cita, "libre", None),
    ("PATCH", "/salon", cambiar_salon, "staff", None),
    ("POST", "/salon/logo", subir_logo, "staff", None),
    ("DELETE", "/salon/logo", quitar_logo, "staff", None),
    ("GET", "/inicio", inicio, "staff", None),
    ("GET", "/citas", citas, "staff", None),
    ("POST", "/citas", crear_cita, "staff", None),
    ("PATCH", "/citas/{n}", cambiar_cita, "staff", None),
    ("POST", "/citas/{n}/recordatorio", marcar_recordatorio, "staff", None),
    ("POST", "/citas/{n}/preguntas", preguntar_cita, "staff", "equipo"),
    ("GET", "/recordatorios", recordatorios, "staff", None),
    ("GET", "/cobros", cobros, "staff", None),
    ("POST", "/cobros", cobrar, "staff", None),
    ("POST", "/cobros/{n}/cancelar", pedir_cancelacion, "staff", None),
    ("GET", "/cancelaciones", cancelaciones, "staff", None),
    ("POST", "/cancelaciones/{n}", resolver_cancelacion, "staff", None),
    ("GET", "/clientas", clientas, "staff", None),
    ("POST", "/clientas", crear_clienta, "staff", None),
    ("GET", "/clientas/{n}", clienta, "staff", None),
    ("POST", "/clientas/{n}/foto", foto_clienta, "staff", None),
    ("GET", "/servicios", servicios, "staff", None),
    ("POST", "/servicios", crear_servicio, "staff", None),
    ("GET", "/colaboradores", colaboradores, "staff", None),
    ("POST", "/colaboradores", agregar_miembro, "staff", "equipo"),
    ("GET", "/colaboradores/{n}", colaborador, "staff", None),
    ("PATCH", "/colaboradores/{n}", cambiar_acuerdo, "staff", "equipo"),
    ("GET", "/colaboradores/{n}/reputacion", reputacion, "staff", None),
    ("POST", "/colaboradores/{n}/foto", foto_colaborador, "user", None),
    ("DELETE", "/colaboradores/{n}/foto", quitar_foto_colaborador, "user", None),
    ("GET", "/acuerdos/propuestas", propuestas, "staff", None),
    ("POST", "/acuerdos/propuestas/{n}/aceptar", resolver_propuesta, "staff", None),
    ("POST", "/acuerdos/propuestas/{n}/rechazar", resolver_propuesta, "staff", None),
    ("POST", "/calificaciones", calificar, "cliente", None),
    ("POST", "/calificaciones/{n}/responder", responder_calificacion, "staff", None),
    ("GET", "/mi", mi, "cliente", None),
    ("GET", "/gastos", gastos, "staff", "finanzas"),
    ("POST", "/gastos", crear_gasto, "staff", "finanzas"),
    ("DELETE", "/gastos/{n}", borrar_gasto, "staff", "finanzas"),
    ("POST", "/pagos", crear_pago, "staff", "finanzas"),
    ("GET", "/mis-gastos", mis_gastos, "staff", None),
    ("POST", "/mis-gastos", crear_mi_gasto, "staff", None),
    ("DELETE", "/mis-gastos/{n}", borrar_mi_gasto, "staff", None),
    ("GET", "/finanzas", finanzas, "staff", "finanzas"),
    ("GET", "/finanzas/detalle", finanzas_detalle, "staff", "finanzas"),
    ("GET", "/incidencias", incidencias, "staff", "incidencias"),
    ("POST", "/incidencias", crear_incidencia, "staff", "incidencias"),
    ("PATCH", "/incidencias/{n}", resolver_incidencia, "staff", "incidencias"),
    ("DELETE", "/incidencias/{n}", borrar_incidencia, "staff", "incidencias"),
    ("GET", "/reglamento", reglamento, "staff", "reglamento"),
    ("POST", "/reglamento/responder", responder_reglamento, "staff", "reglamento"),
    ("GET", "/preguntas", preguntas, "staff", "equipo"),
    ("GET", "/preguntas/{n}", hilo, "staff", "equipo"),
    ("POST", "/preguntas/{n}", responder_hilo, "staff", "equipo"),
    ("GET", "/pendientes", pendientes, "staff", "equipo"),
    ("POST", "/pendientes", crear_pendiente, "staff", "equipo"),
    ("PATCH", "/pendientes/{n}", cambiar_pendiente, "staff", "equipo"),
    ("DELETE", "/pendientes/{n}", borrar_pendiente, "staff", "equipo"),
    ("GET", "/avisos", avisos, "user", None),
    ("GET", "/insumos", insumos, "staff", None),
    ("POST", "/insumos", crear_insumo, "staff", None),
    ("POST", "/insumos/comprar", comprar_insumos, "staff", None),
    ("POST", "/insumos/compra", registrar_compra, "staff", None),
    ("PATCH", "/insumos/{n}", editar_insumo, "staff", None),
    ("DELETE", "/insumos/{n}", borrar_insumo, "staff", None),
    ("GET", "/proveedores", proveedores, "staff", None),
    ("POST", "/proveedores", crear_proveedor, "staff", None),
    ("PATCH", "/proveedores/{n}", editar_proveedor, "staff", None),
    ("POST", "/proveedores/{n}/foto", foto_proveedor, "staff", None),
    ("GET", "/cursos", cursos, "staff", None),
    ("POST", "/cursos/entrar", entrar_academy, "staff", None),
    ("GET", "/cursos/{n}", curso, "staff", None),
    ("POST", "/cursos/lecciones/{n}/avance", avance, "staff", None),
    ("GET", "/planes", planes, "staff", None),
    ("POST", "/plan/prueba", probar_plan, "staff", None),
    ("GET", "/catalogo", mi_catalogo, "staff", None),
]
PATRONES = [(m, re.compile("^/v1" + re.sub(r"\{(n|s)\}", lambda g: r"(\d+)" if g.group(1) == "n" else r"([A-Za-z0-9._-]+)", p) + "/?$"),
             fn, acceso, modulo) for m, p, fn, acceso, modulo in RUTAS]

def despachar(ctx):
    coinciden = [(m, rx.match(ctx.ruta), fn, a, mod) for m, rx, fn, a, mod in PATRONES]
    coinciden = [x for x in coinciden if x[1]]
    if not coinciden: falla(404, "no_encontrado")
    elegida = next((x for x in coinciden if x[0] == ctx.metodo), None)
    if not elegida: falla(405, "metodo_no_permitido")
    _, match, fn, acceso, modulo = elegida
    ctx.params = [int(g) for g in match.groups() if g.isdigit()]
    YO.update(uid=None, sid=None)
    if acceso != "libre":
        t = next(iter(filas("tokens", token=ctx.token)), None) if ctx.token else None
        ctx.u = DB["usuarios"].get(t["id_usuario"]) if t else None
        if not ctx.u: falla(401, "sin_sesion")
        ctx.m = miembro(ctx.uid, ctx.u.get("salon_actual"))
        if not ctx.m: falla(403, "sin_salon")
        ctx.s = DB["salones"][ctx.m["id_salon"]]
        YO.update(uid=ctx.uid, sid=ctx.sid)
        if acceso == "staff" and ctx.m["rol"] == "cliente" or acceso == "cliente" and ctx.m["rol"] != "cliente":
            falla(403, "sin_permiso")
        if modulo and modulo in (plan_de(ctx.s)[0].get("bloqueos") or {}): falla(403, "requiere_plan")
    parsear_cuerpo(ctx)
    return 200, fn(ctx)

class Manejador(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args): pass

    def atender(self, metodo):
        partes = urlsplit(self.path)
        auth = self.headers.get("Authorization") or ""
        token = auth[7:].strip() if auth.lower().startswith("bearer ") else None
        crudo = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        ctx = Ctx(metodo, partes.path.rstrip("/") or "/", parse_qs(partes.query), crudo,
                  (self.headers.get("Content-Type") or "").lower(), token)
        try:
            with LOCK:
                YO["host"] = self.headers.get("Host") or f"127.0.0.1:{self.server.server_port}"
                status, cuerpo = despachar(ctx)
        except Err as e:
            status, cuerpo = e.status, {"error": e.code}
        except Exception:
            traceback.print_exc()
            status, cuerpo = 500, {"error": "error"}
        if isinstance(cuerpo, tuple):       # ("crudo", content type, bytes): photos and public pages
            tipo, datos = cuerpo[1], cuerpo[2]
        else:
            tipo, datos = "application/json; charset=utf-8", json.dumps(cuerpo, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(len(datos)))
        self.end_headers()
        self.wfile.write(datos)

    def do_GET(self): self.atender("GET")
    def do_POST(self): self.atender("POST")
    def do_PATCH(self): self.atender("PATCH")
    def do_PUT(self): self.atender("PUT")
    def do_DELETE(self): self.atender("DELETE")

def main():
    puerto = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    cargar(os.path.join(AQUI, "datos.json"))
    servidor = ThreadingHTTPServer(("127.0.0.1", puerto), Manejador)
    servidor.daemon_threads = True
    print(f"listening on {servidor.server_port}", flush=True)
    try:
        servidor.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        servidor.server_close()


if __name__ == "__main__":
    main()
