-- Stand-in for the app's back end: the products database. The server runs this script with
-- sqlite-jdbc into a fresh SQLite file at start and serves that file. Dates are relative to today.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('it_IT');

-- Discountable lives in PriceLists only: the generic ProductsView names it without a table.
CREATE TABLE Products (Code TEXT PRIMARY KEY, Description TEXT, UM TEXT, ColorsLine TEXT,
  SizesLine TEXT, MinQty REAL, BoxQty REAL, CategoryId TEXT, SubCategoryId TEXT,
  SeasonId TEXT DEFAULT '', VendorId TEXT, Price REAL, DataDisp TEXT, Disponibile REAL,
  CurrentAvailab REAL, TotalAvailab REAL, Semaforo TEXT, Stato_Articolo TEXT,
  InPromotion INTEGER, NonVendibile INTEGER, Tipo TEXT, CSG_IVA TEXT, NGB_IVA TEXT,
  Nr_Abbinati INTEGER, Nr_Ricambi INTEGER);
INSERT INTO Products VALUES ('A001', 'Trapano avvitatore 18V', 'PZ', 'ELE', '', 1, 1, 'UTENSILI', 'ELETTRICI', '', 'FORN01', 89, datetime('now', 'start of day'), 25, 25, 40, 'V', 'Ordinabile', 1, 0, 'N', 'A', '22', 2, 3);
INSERT INTO Products VALUES ('A002', 'Smerigliatrice angolare 125 mm', 'PZ', 'ELE', '', 1, 1, 'UTENSILI', 'ELETTRICI', '', 'FORN01', 65.5, datetime('now', 'start of day'), 4, 4, 10, 'G', 'Ordinabile', 0, 0, 'N', 'A', '22', 1, 2);
INSERT INTO Products VALUES ('A003', 'Set punte HSS 19 pezzi', 'CF', 'ACC', '', 2, 10, 'UTENSILI', 'ACCESSORI', '', 'FORN02', 14.9, datetime('now', 'start of day', '+20 days'), 0, 0, 0, 'R', 'Prenotabile', 0, 0, 'N', 'A', '22', 0, 0);
INSERT INTO Products VALUES ('B001', 'Tosaerba elettrico 1400 W', 'PZ', 'GIA', '', 1, 1, 'GIARDINO', 'MACCHINE', '', 'FORN03', 179, datetime('now', 'start of day'), 6, 6, 9, 'V', 'Ordinabile', 1, 0, 'N', 'A', '22', 0, 1);
INSERT INTO Products VALUES ('B002', 'Forbici da potatura', 'PZ', 'GIA', '', 6, 12, 'GIARDINO', 'ATTREZZI', '', 'FORN03', 12.5, datetime('now', 'start of day'), 120, 120, 150, 'V', 'Ordinabile', 0, 0, 'N', 'A', '22', 0, 0);
INSERT INTO Products VALUES ('B003', 'Tubo irrigazione 25 m', 'RT', 'GIA', '', 1, 5, 'GIARDINO', 'IRRIGAZIONE', '', 'FORN04', 29.9, datetime('now', 'start of day', '+10 days'), 2, 2, 2, 'G', 'Prenotabile', 0, 0, 'N', 'A', '22', 0, 0);
INSERT INTO Products VALUES ('C001', 'Guanti da lavoro', 'PA', 'SIC', 'M;L;XL', 12, 120, 'SICUREZZA', 'DPI', '', 'FORN05', 3.2, datetime('now', 'start of day'), 0, 0, 0, 'R', 'Bloccato', 0, 1, 'N', 'A', '22', 0, 0);
INSERT INTO Products VALUES ('C002', 'Occhiali protettivi', 'PZ', 'SIC', '', 1, 10, 'SICUREZZA', 'DPI', '', 'FORN05', 5.9, datetime('now', 'start of day'), 300, 300, 320, 'V', 'Ordinabile', 0, 0, 'N', 'A', '22', 0, 0);
INSERT INTO Products VALUES ('X001', 'Espositore fine serie', 'PZ', '', '', 1, 1, 'VARIE', 'VARIE', 'FS23', 'FORN01', 1, datetime('now', 'start of day'), 1, 1, 1, 'V', 'Ordinabile', 0, 0, 'N', 'A', '22', 0, 0);

CREATE TABLE PriceLists (ProductId TEXT, PriceListId TEXT, CurrencyId TEXT, Price REAL, Discountable INTEGER);
INSERT INTO PriceLists SELECT Code, 'L01', 'EUR', Price, 1 FROM Products;
INSERT INTO PriceLists SELECT Code, 'L02', 'EUR', round(Price * 0.9, 2), CASE WHEN Code LIKE 'C%' THEN 0 ELSE 1 END FROM Products;

-- Prices agreed with one customer, read by code (CodeCliente / CodeArticolo).
CREATE TABLE Particolarita (CodeCliente TEXT, CodeArticolo TEXT, Prezzo REAL, Discountable INTEGER, DataInizio TEXT, DataFine TEXT);
INSERT INTO Particolarita VALUES ('C0001', 'A001', 79.9, 0, datetime('now', 'start of year'), datetime('now', 'start of year', '+1 year', '-1 second'));
INSERT INTO Particolarita VALUES ('C0002', 'B002', 10.5, 1, datetime('now', 'start of year'), datetime('now', 'start of year', '+1 year', '-1 second'));

-- Gift descriptions by language column.
CREATE TABLE Gifts (Code TEXT, it TEXT, en TEXT);
INSERT INTO Gifts VALUES ('OM1', 'Omaggio metro 5 m', 'Free 5 m tape measure');
INSERT INTO Gifts VALUES ('OM2', 'Omaggio cappellino', 'Free cap');

CREATE TABLE FilterCategory (id INTEGER PRIMARY KEY, name TEXT, multipleSelection INTEGER, inOr INTEGER);
INSERT INTO FilterCategory VALUES (1, 'Alimentazione', 0, 1);
INSERT INTO FilterCategory VALUES (2, 'Uso', 1, 0);
CREATE TABLE FilterValue (id INTEGER PRIMARY KEY, value TEXT);
INSERT INTO FilterValue VALUES (1, 'Elettrico');
INSERT INTO FilterValue VALUES (2, 'Manuale');
INSERT INTO FilterValue VALUES (3, 'Hobby');
INSERT INTO FilterValue VALUES (4, 'Professionale');
CREATE TABLE Filter (productID TEXT, idFilterCategory INTEGER, idFilterValue INTEGER);
INSERT INTO Filter VALUES ('A001', 1, 1);
INSERT INTO Filter VALUES ('A002', 1, 1);
INSERT INTO Filter VALUES ('B001', 1, 1);
INSERT INTO Filter VALUES ('B002', 1, 2);
INSERT INTO Filter VALUES ('A003', 1, 2);
INSERT INTO Filter VALUES ('A001', 2, 3);
INSERT INTO Filter VALUES ('A001', 2, 4);
INSERT INTO Filter VALUES ('A002', 2, 4);
INSERT INTO Filter VALUES ('B001', 2, 3);
INSERT INTO Filter VALUES ('B002', 2, 3);

-- Discount tables: channel (customer CatStat + CODGM), canvass (CatStat + product + province,
-- three dated quantity tiers), pallet (product, two quantity tiers), promo ceiling.
CREATE TABLE Canale (catstat TEXT, codgm TEXT, Sconto REAL);
INSERT INTO Canale VALUES ('CS1', 'GM1', 5);
INSERT INTO Canale VALUES ('CS2', 'GM2', 3);
CREATE TABLE Canvass (catstat TEXT, codart TEXT, codprov TEXT,
  Dadata1 TEXT, Adata1 TEXT, Daqta1 REAL, Aqta1 REAL, Sconto1 REAL,
  Dadata2 TEXT, Adata2 TEXT, Daqta2 REAL, Aqta2 REAL, Sconto2 REAL,
  Dadata3 TEXT, Adata3 TEXT, Daqta3 REAL, Aqta3 REAL, Sconto3 REAL);
INSERT INTO Canvass VALUES ('CS1', 'A001', 'MI',
  datetime('now', 'start of month'), datetime('now', 'start of month', '+2 months'), 1, 4, 2,
  datetime('now', 'start of month'), datetime('now', 'start of month', '+2 months'), 5, 9, 4,
  datetime('now', 'start of month'), datetime('now', 'start of month', '+2 months'), 10, 99, 6);
CREATE TABLE Pallet (codart TEXT, Daqta1 INTEGER, Aqta1 INTEGER, Sconto1 REAL, Daqta2 INTEGER, Aqta2 INTEGER, Sconto2 REAL);
INSERT INTO Pallet VALUES ('B002', 24, 47, 2, 48, 999, 3.5);
INSERT INTO Pallet VALUES ('C002', 50, 99, 1.5, 100, 999, 3);
CREATE TABLE Promo (catsotto TEXT, codprov TEXT, Tettomax REAL);
INSERT INTO Promo VALUES ('ELETTRICI', 'MI', 15);

-- Working days to delivery, by language.
CREATE TABLE Parameters (ShipDays_IT INTEGER, ShipDays_EN INTEGER, GG_previsti_prenot_IT INTEGER, GG_previsti_prenot_EN INTEGER);
INSERT INTO Parameters VALUES (3, 3, 5, 5);
