-- Stand-in for the app's back end: the customers database. The server runs this script with
-- sqlite-jdbc into a fresh SQLite file at start, adds the customers that orders bring, and
-- serves each agent the rows of its own customers. Dates are relative to today.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('it_IT');

-- New = 1 only for rows made on the device; CreationCode keeps the device's code of a customer
-- that the server has taken over under its own Code.
CREATE TABLE Customers (Code TEXT PRIMARY KEY, FirmName TEXT, Address TEXT, ZipCode TEXT,
  City TEXT, Province TEXT, Country TEXT, VatNumber TEXT, FiscalCode TEXT, Telephone TEXT,
  Fax TEXT, Email TEXT, Iban TEXT, Agent TEXT, PriceList TEXT, PaymentConditions TEXT,
  PaymentMethods TEXT, Discount1 REAL DEFAULT 0, Discount2 REAL DEFAULT 0, Discount3 REAL DEFAULT 0,
  codprov TEXT DEFAULT '', CatStat TEXT DEFAULT '', CODGM TEXT DEFAULT '', Blocked INTEGER DEFAULT 0,
  New INTEGER DEFAULT 0, CreationCode TEXT DEFAULT '', Latitude REAL, Longitude REAL);
INSERT INTO Customers VALUES ('C0001', 'Ferramenta Rossi Srl', 'Via Torino 12', '20123', 'Milano', 'MI', 'IT', '01234567890', '01234567890', '02 1234567', '02 1234568', 'ordini@ferramentarossi.example', 'IT60X0542811101000000123456', '101', 'L01', 'RD', 'Rimessa diretta', 5, 2, 0, 'MI', 'CS1', 'GM1', 0, 0, '', 45.4614, 9.1835);
INSERT INTO Customers VALUES ('C0002', 'Garden Center Verdi Snc', 'Via Roma 5', '10121', 'Torino', 'TO', 'IT', '09876543210', '09876543210', '011 7654321', '', 'info@gardenverdi.example', 'IT02L1234512345123456789012', '101', 'L02', 'RB60', 'Ricevuta bancaria', 10, 0, 0, 'TO', 'CS2', 'GM2', 1, 0, '', 45.0677, 7.6825);
INSERT INTO Customers VALUES ('C0003', 'Brico Bianchi Spa', 'Corso Italia 40', '00198', 'Roma', 'RM', 'IT', '11223344556', '11223344556', '06 998877', '06 998878', 'acquisti@bricobianchi.example', '', '999', 'L01', 'BB30', 'Bonifico bancario', 0, 0, 0, 'RM', 'CS1', 'GM2', 0, 0, '', 41.9139, 12.4924);
INSERT INTO Customers VALUES ('C0004', 'Edilizia Neri Sas', 'Via Emilia 200', '40100', 'Bologna', 'BO', 'IT', '66554433221', 'NRELSN70A01A944X', '051 445566', '', 'neri@edilizianeri.example', '', '101', 'L01', 'RD', 'Rimessa diretta', 0, 0, 0, 'BO', '', '', 2, 0, '', 44.4949, 11.3426);
INSERT INTO Customers VALUES ('001', 'Cliente Demo Srl', 'Via Dante 1', '20121', 'Milano', 'MI', 'IT', '12312312312', '12312312312', '02 5550001', '', 'demo@clientedemo.example', '', '102', 'L01', 'RD', 'Rimessa diretta', 0, 0, 0, 'MI', 'CS1', 'GM1', 0, 0, '', 45.4654, 9.1866);

CREATE TABLE Destinations (CustomerId TEXT, DestinationId TEXT, Name TEXT, Address TEXT,
  ZipCode TEXT, City TEXT, Province TEXT, Country TEXT, Telephone TEXT, VatNumber TEXT,
  Email TEXT, FiscalCode TEXT, Selected INTEGER DEFAULT 0, New INTEGER DEFAULT 0);
INSERT INTO Destinations VALUES ('C0001', 'C0001-1', 'Ferramenta Rossi - Sede', 'Via Torino 12', '20123', 'Milano', 'MI', 'IT', '02 1234567', '01234567890', 'ordini@ferramentarossi.example', '01234567890', 0, 0);
INSERT INTO Destinations VALUES ('C0001', 'C0001-2', 'Ferramenta Rossi - Magazzino', 'Via Gallarate 88', '20151', 'Milano', 'MI', 'IT', '02 1234599', '01234567890', 'magazzino@ferramentarossi.example', '01234567890', 0, 0);
INSERT INTO Destinations VALUES ('C0002', 'C0002-1', 'Garden Center Verdi', 'Via Roma 5', '10121', 'Torino', 'TO', 'IT', '011 7654321', '09876543210', 'info@gardenverdi.example', '09876543210', 0, 0);
INSERT INTO Destinations VALUES ('C0003', 'C0003-1', 'Brico Bianchi - Roma Nord', 'Via Salaria 300', '00199', 'Roma', 'RM', 'IT', '06 998877', '11223344556', 'acquisti@bricobianchi.example', '11223344556', 0, 0);
INSERT INTO Destinations VALUES ('C0004', 'C0004-1', 'Edilizia Neri - Cantiere', 'Via Emilia 200', '40100', 'Bologna', 'BO', 'IT', '051 445566', '66554433221', 'neri@edilizianeri.example', 'NRELSN70A01A944X', 0, 0);
INSERT INTO Destinations VALUES ('001', '001-1', 'Cliente Demo - Sede', 'Via Dante 1', '20121', 'Milano', 'MI', 'IT', '02 5550001', '12312312312', 'demo@clientedemo.example', '12312312312', 0, 0);

CREATE TABLE PaymentConditions (Code TEXT PRIMARY KEY, Description TEXT, IsDefault INTEGER DEFAULT 0);
INSERT INTO PaymentConditions VALUES ('RD', 'Rimessa diretta', 1);
INSERT INTO PaymentConditions VALUES ('RB60', 'Ricevuta bancaria 60 gg f.m.', 0);
INSERT INTO PaymentConditions VALUES ('BB30', 'Bonifico bancario 30 gg d.f.', 0);

CREATE TABLE CustomerDetails (CustomerId TEXT, FIDO REAL, VAL_ORDINI_E_BOLLE REAL, SCOPERTO REAL,
  ULTIMA_CONSEGNA TEXT, NrDocUltimaConsegna TEXT, FatturareA TEXT, IBAN TEXT, RAG_SOC_AGENTE TEXT,
  CatStat TEXT, codreg TEXT, SPESE_TRASP REAL, PORTO TEXT, LETT_IVA TEXT, COD_IVA TEXT,
  ESP_ABIT TEXT, ORARI_APERTURA TEXT);
INSERT INTO CustomerDetails VALUES ('C0001', 15000, 2350.4, 1200, datetime('now', 'start of day', '-12 days'), 'DDT 1187', 'Ferramenta Rossi Srl', 'IT60X0542811101000000123456', 'Rossi Mario', 'CS1', 'LOM', 25, 'Franco', 'A', '22', 'Si', '8:30-12:30 / 15:00-19:00');
INSERT INTO CustomerDetails VALUES ('C0002', 5000, 480, 2100.75, datetime('now', 'start of day', '-40 days'), 'DDT 0934', '', 'IT02L1234512345123456789012', 'Rossi Mario', 'CS2', 'PIE', 0, 'Assegnato', 'A', '22', '', '9:00-19:30');
INSERT INTO CustomerDetails VALUES ('C0003', 30000, 0, 0, datetime('now', 'start of day', '-3 days'), 'DDT 1201', 'Brico Bianchi Spa', '', 'Bianchi Laura', 'CS1', 'LAZ', 40, 'Franco', 'A', '22', 'No', '');

-- Open items; the summary below is worked out from them by days to (or past) the deadline.
CREATE TABLE ScadenziarioDetails (CustomerId TEXT, DeadLine TEXT, Total REAL, IST_STATO_PAG TEXT,
  Type TEXT, DocNumber TEXT, DTT_DOC TEXT);
INSERT INTO ScadenziarioDetails VALUES ('C0001', datetime('now', 'start of day', '-100 days'), 300, 'Insoluto', 'FT', '2101', datetime('now', 'start of day', '-160 days'));
INSERT INTO ScadenziarioDetails VALUES ('C0001', datetime('now', 'start of day', '-20 days'), 900, 'Scaduto', 'FT', '2188', datetime('now', 'start of day', '-80 days'));
INSERT INTO ScadenziarioDetails VALUES ('C0001', datetime('now', 'start of day', '+15 days'), 1250.5, '', 'RB', '2230', datetime('now', 'start of day', '-45 days'));
INSERT INTO ScadenziarioDetails VALUES ('C0001', datetime('now', 'start of day', '+75 days'), 640, '', 'RB', '2254', datetime('now', 'start of day', '-15 days'));
INSERT INTO ScadenziarioDetails VALUES ('C0002', datetime('now', 'start of day', '-45 days'), 2100.75, 'Insoluto', 'RB', '1977', datetime('now', 'start of day', '-105 days'));
INSERT INTO ScadenziarioDetails VALUES ('C0002', datetime('now', 'start of day', '+40 days'), 480, '', 'RB', '2240', datetime('now', 'start of day', '-20 days'));

CREATE TABLE Scadenziario (CustomerId TEXT, ExpiredUP30 REAL, ExpiredUP60 REAL, ExpiredUP90 REAL,
  ExpiredOver90 REAL, ExpiringUP30 REAL, ExpiringUP60 REAL, ExpiringUP90 REAL, ExpiringOver90 REAL,
  Fido REAL, Affidamento_Massimo REAL, Affidamento_Minimo REAL);
INSERT INTO Scadenziario
  SELECT s.CustomerId,
    SUM(CASE WHEN s.d > 0 AND s.d <= 30 THEN s.Total ELSE 0 END),
    SUM(CASE WHEN s.d > 30 AND s.d <= 60 THEN s.Total ELSE 0 END),
    SUM(CASE WHEN s.d > 60 AND s.d <= 90 THEN s.Total ELSE 0 END),
    SUM(CASE WHEN s.d > 90 THEN s.Total ELSE 0 END),
    SUM(CASE WHEN s.d <= 0 AND s.d >= -30 THEN s.Total ELSE 0 END),
    SUM(CASE WHEN s.d < -30 AND s.d >= -60 THEN s.Total ELSE 0 END),
    SUM(CASE WHEN s.d < -60 AND s.d >= -90 THEN s.Total ELSE 0 END),
    SUM(CASE WHEN s.d < -90 THEN s.Total ELSE 0 END),
    IFNULL(d.FIDO, 0), IFNULL(d.FIDO, 0) * 1.2, IFNULL(d.FIDO, 0) * 0.5
  FROM (SELECT CustomerId, Total, julianday('now', 'start of day') - julianday(DeadLine) AS d FROM ScadenziarioDetails) s
  LEFT JOIN CustomerDetails d ON d.CustomerId = s.CustomerId
  GROUP BY s.CustomerId;

-- Revenue by month for this year (up to this month) and last year.
CREATE TABLE StatisticsCustomerInvoiced (Customer TEXT, Year INTEGER, Month INTEGER, Invoiced REAL, Returned REAL);
INSERT INTO StatisticsCustomerInvoiced
  WITH RECURSIVE m(n) AS (SELECT 1 UNION ALL SELECT n + 1 FROM m WHERE n < 12)
  SELECT c.Code, CAST(strftime('%Y', 'now') AS INTEGER) - 1, m.n, c.base + m.n * 100, m.n * 10
  FROM m, (SELECT 'C0001' AS Code, 1000 AS base UNION ALL SELECT 'C0002', 400 UNION ALL SELECT 'C0003', 2500) c;
INSERT INTO StatisticsCustomerInvoiced
  WITH RECURSIVE m(n) AS (SELECT 1 UNION ALL SELECT n + 1 FROM m WHERE n < CAST(strftime('%m', 'now') AS INTEGER))
  SELECT c.Code, CAST(strftime('%Y', 'now') AS INTEGER), m.n, c.base + m.n * 150, m.n * 5
  FROM m, (SELECT 'C0001' AS Code, 1100 AS base UNION ALL SELECT 'C0002', 300 UNION ALL SELECT 'C0003', 2700) c;

CREATE TABLE StatisticsBestSeller (Customer TEXT, Product TEXT, Invoiced REAL, Qty REAL);
INSERT INTO StatisticsBestSeller VALUES ('C0001', 'A001', 4450, 50);
INSERT INTO StatisticsBestSeller VALUES ('C0001', 'B002', 1500, 120);
INSERT INTO StatisticsBestSeller VALUES ('C0001', 'C002', 590, 100);
INSERT INTO StatisticsBestSeller VALUES ('C0002', 'B001', 3580, 20);
INSERT INTO StatisticsBestSeller VALUES ('C0002', 'B003', 897, 30);
INSERT INTO StatisticsBestSeller VALUES ('C0003', 'A002', 6550, 100);

-- What was brought up to date, and when, by language.
CREATE TABLE DataAggiornamento (Tipo TEXT, Data TEXT, Lingua TEXT);
INSERT INTO DataAggiornamento VALUES ('Clienti', datetime('now', 'localtime'), 'it');
INSERT INTO DataAggiornamento VALUES ('Scadenziario', datetime('now', 'localtime', 'start of day'), 'it');
INSERT INTO DataAggiornamento VALUES ('Customers', datetime('now', 'localtime'), 'en');
INSERT INTO DataAggiornamento VALUES ('Payment schedule', datetime('now', 'localtime', 'start of day'), 'en');
