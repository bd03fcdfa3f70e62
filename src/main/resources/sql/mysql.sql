-- Esquema de CFDi Corasa para MySQL / MariaDB.
-- Las columnas se llaman como las propiedades de bd.tablas; las tablas c_* como las clases de bd.catalogos,
-- con sus columnas en el orden de CatalogoSAT.variableNames.

CREATE TABLE IF NOT EXISTS Empresas (
  Id_Empresa INT AUTO_INCREMENT PRIMARY KEY,
  Rfc VARCHAR(13) NOT NULL,
  RazonSocial VARCHAR(300)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS Sucursales (
  Id_Sucursal INT AUTO_INCREMENT PRIMARY KEY,
  Id_Empresa INT NOT NULL REFERENCES Empresas (Id_Empresa),
  Nombre VARCHAR(100) NOT NULL
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS Series (
  Id_Serie INT AUTO_INCREMENT PRIMARY KEY,
  Id_Sucursal INT NOT NULL REFERENCES Sucursales (Id_Sucursal),
  Serie VARCHAR(25) NOT NULL
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS Clientes (
  Id_Cliente INT AUTO_INCREMENT PRIMARY KEY,
  Id_Empresa INT NOT NULL,
  Clave VARCHAR(100) NOT NULL,
  Contacto VARCHAR(255),
  Telefono VARCHAR(100),
  Email VARCHAR(500),
  Rfc VARCHAR(13),
  RazonSocial VARCHAR(300),
  Pais VARCHAR(10),
  Domicilio1 VARCHAR(500),
  Domicilio2 VARCHAR(500),
  Domicilio3 VARCHAR(500),
  UNIQUE KEY UQ_Clientes (Id_Empresa, Clave)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS Documentos (
  Id_Documento INT AUTO_INCREMENT PRIMARY KEY,
  Id_Empresa INT NOT NULL,
  Id_Sucursal INT NOT NULL,
  Id_Cliente INT NOT NULL,
  Estatus BOOLEAN NOT NULL,
  FechaEmision DATETIME,
  FechaTimbrado DATETIME,
  Serie VARCHAR(25),
  Folio BIGINT,
  SerieL VARCHAR(25),
  FolioL BIGINT,
  MetodoPago VARCHAR(3),
  TipoComprobante VARCHAR(1) NOT NULL,
  FormaPago VARCHAR(2),
  Moneda VARCHAR(3),
  TipoCambios DECIMAL(19,6),
  UUID VARCHAR(36),
  TotalRetenidos DECIMAL(19,6),
  TotalTrasladados DECIMAL(19,6),
  Subtotal DECIMAL(19,6),
  Descuento DECIMAL(19,6),
  Total DECIMAL(19,6),
  PAC VARCHAR(50),
  KEY IX_Documentos_Local (Id_Empresa, SerieL, FolioL),
  KEY IX_Documentos_UUID (UUID),
  FOREIGN KEY (Id_Cliente) REFERENCES Clientes (Id_Cliente)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS CFDi (
  Id_Documento INT NOT NULL PRIMARY KEY,
  UUID VARCHAR(36),
  CFDi LONGTEXT,
  KEY IX_CFDi_UUID (UUID),
  FOREIGN KEY (Id_Documento) REFERENCES Documentos (Id_Documento)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS Acuses (
  UUID VARCHAR(36) NOT NULL PRIMARY KEY,
  Id_Documento INT NOT NULL,
  Acuse LONGTEXT,
  FOREIGN KEY (Id_Documento) REFERENCES Documentos (Id_Documento)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS Pagos (
  Id_Pago INT AUTO_INCREMENT PRIMARY KEY,
  Id_Documento INT NOT NULL,
  UUID VARCHAR(36),
  FormaPago VARCHAR(2),
  FechaPago DATETIME,
  Monto DECIMAL(19,6),
  NumOperacion VARCHAR(100),
  RfcEmisor VARCHAR(13),
  CuentaEmisora VARCHAR(50),
  RfcReceptor VARCHAR(13),
  CuentaReceptora VARCHAR(50),
  FOREIGN KEY (Id_Documento) REFERENCES Documentos (Id_Documento)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS Nominas (
  Id_Nomina INT AUTO_INCREMENT PRIMARY KEY,
  Id_Documento INT NOT NULL,
  UUID VARCHAR(36),
  TipoNomina VARCHAR(1),
  FechaInicial DATE,
  FechaFinal DATE,
  FechaPago DATE,
  TotalPercepciones DECIMAL(19,6),
  TotalDeducciones DECIMAL(19,6),
  TotalOtrosPagos DECIMAL(19,6),
  FOREIGN KEY (Id_Documento) REFERENCES Documentos (Id_Documento)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS Empleados (
  Id_Empleado INT AUTO_INCREMENT PRIMARY KEY,
  Id_Cliente INT NOT NULL UNIQUE,
  Nombre VARCHAR(300),
  Rfc VARCHAR(13),
  NumeroEmpleado VARCHAR(15),
  NumeroSeguroSocial VARCHAR(15),
  CURP VARCHAR(18),
  Estado VARCHAR(3),
  FechaInicioLaboral DATE,
  SalarioDiario DECIMAL(19,6),
  SueldoIntegrado DECIMAL(19,6),
  Periodicidad VARCHAR(2),
  TipoRegimen VARCHAR(2),
  TipoContrato VARCHAR(2),
  TipoJornada VARCHAR(2),
  Sindicalizado BOOLEAN,
  Puesto VARCHAR(100),
  Departamento VARCHAR(100),
  Banco VARCHAR(3),
  CuentaBancaria VARCHAR(50),
  FOREIGN KEY (Id_Cliente) REFERENCES Clientes (Id_Cliente)
) DEFAULT CHARSET = utf8mb4;

-- Catálogos del SAT
CREATE TABLE IF NOT EXISTS c_TipoDeComprobante (c_TipoDeComprobante VARCHAR(12) NOT NULL PRIMARY KEY, Descripcion TEXT, FechaInicial DATE, FechaFinal DATE) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS c_MetodoPago (c_MetodoPago VARCHAR(12) NOT NULL PRIMARY KEY, Descripcion TEXT, FechaInicial DATE, FechaFinal DATE) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS c_ObjetoImp (c_ObjetoImp VARCHAR(12) NOT NULL PRIMARY KEY, Descripcion TEXT, FechaInicial DATE, FechaFinal DATE) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS c_TipoRelacion (c_TipoRelacion VARCHAR(12) NOT NULL PRIMARY KEY, Descripcion TEXT, FechaInicial DATE, FechaFinal DATE) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS c_FormaPago (c_FormaPago VARCHAR(12) NOT NULL PRIMARY KEY, Descripcion TEXT, FechaInicial DATE, FechaFinal DATE) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS c_Moneda (c_Moneda VARCHAR(12) NOT NULL PRIMARY KEY, Descripcion TEXT, Decimales TEXT, FechaInicial DATE, FechaFinal DATE) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS c_UsoCFDI (c_UsoCFDI VARCHAR(12) NOT NULL PRIMARY KEY, Descripcion TEXT, Fisica BOOLEAN, Moral BOOLEAN, FechaInicial DATE, FechaFinal DATE) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS c_RegimenFiscal (c_RegimenFiscal VARCHAR(12) NOT NULL PRIMARY KEY, Descripcion TEXT, Fisica BOOLEAN, Moral BOOLEAN, FechaInicial DATE, FechaFinal DATE) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS c_Impuesto (c_Impuesto VARCHAR(12) NOT NULL PRIMARY KEY, Descripcion TEXT, Retencion BOOLEAN, Traslado BOOLEAN, LocalFederal TEXT) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS c_ClaveProdServ (c_ClaveProdServ VARCHAR(12) NOT NULL PRIMARY KEY, Descripcion TEXT, Complemento TEXT, FechaInicial DATE, FechaFinal DATE) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS c_ClaveUnidad (c_ClaveUnidad VARCHAR(12) NOT NULL PRIMARY KEY, Nombre TEXT, Descripcion TEXT, FechaInicial DATE, FechaFinal DATE) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS c_Estado (c_Estado VARCHAR(12) NOT NULL, c_Pais VARCHAR(12) NOT NULL, NombreEstado TEXT, PRIMARY KEY (c_Estado, c_Pais)) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS c_SubTipoRem (c_SubTipoRem VARCHAR(12) NOT NULL PRIMARY KEY, Descripcion TEXT, FechaInicial DATE, FechaFinal DATE) DEFAULT CHARSET = utf8mb4;
