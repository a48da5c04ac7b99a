/*
 * Checks the refund entries reported under one purchase voucher and records each problem as an
 * error or a list warning in the AyudanteMensajes it is given. For every entry, validarReembolsos
 * checks the supplier identification type and number against the catalog and checks the voucher
 * type and issue date. It then sums the three taxable bases of the entry and checks the ICE and
 * IVA amounts against them. After the last entry, it compares the accumulated bases with the
 * voucher's purchase total. The IVA rate passed to the constructor and the catalog instance are
 * the only state kept between calls.
 */
package ec.gob.sri.anexo.ats.validacion;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.catalogo.UtilCatalogos;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;
import ec.gob.sri.anexo.ats.validacion.util.Constantes;
import ec.gob.sri.anexo.ats.validacion.util.RangosNumericos;
import ec.gob.sri.anexo.catalogo.modelo.SecuencialesTransacciones;
import ec.gob.sri.anexo.validacion.reglas.ValidacionesGlobales;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ValidacionReembolsos {

    private static final Logger logger = Logger.getLogger(ValidacionReembolsos.class);

    /**
     * Catalog helper shared by every call; it resolves identification types and checks whether a
     * voucher type is allowed for a transaction sequence.
     */
    private final UtilCatalogos catalogo = UtilCatalogos.crearInstancia();

    /**
     * Multiplier applied to the taxed base to get the expected IVA; when null the expected-value
     * comparison is skipped entirely.
     */
    private final BigDecimal porcentajeIVA;

    public ValidacionReembolsos(BigDecimal porcentajeIVA) {
        this.porcentajeIVA = porcentajeIVA;
    }

    public void validarReembolsos(List<UnidadInformacion> reembolsos, BigDecimal sumaCompra, AyudanteMensajes mensajes, Date fechaEmision, String compVenta) {

        // Holds the bases of the current entry only; it is rebuilt from ZERO for each entry.
        BigDecimal sumaBases = BigDecimal.ZERO;
        // Running total of all entries' bases, compared with sumaCompra once the last entry has
        // been processed.
        BigDecimal acumSumaBases = BigDecimal.ZERO;

        String valor;
        // One-based position of the current entry, used to detect the last element of the list.
        int cont = 0;
        for (UnidadInformacion reembolso : reembolsos) {
            cont++;

            //Tipo de identificación del proveedor por reembolso            
            valor = reembolso.getValorIndividual("tpIdProvReemb");

            // A null lookup result means the type is not allowed, and it also suppresses the
            // identification and voucher-type checks that depend on it below.
            SecuencialesTransacciones infoTransaccion = catalogo.obtenerInfoTransaccion(valor, Constantes.TX_COMPRAS);
            if (infoTransaccion == null) {
                mensajes.error("El TIPO DE IDENTIFICACION DEL PROVEEDOR PARA REEMBOLSO [%s] no es un valor permitido para COMPRAS.", valor);
            }

            //Identificación del proveedor por reembolso
            valor = reembolso.getValorIndividual("idProvReemb");
            // Only the first character of the catalog identification code is passed to the
            // identification validator.
            if ((infoTransaccion != null) && !ValidacionesGlobales.validaIdentificacion(infoTransaccion.getCodigoIdentificacion().charAt(0), valor)) {
                mensajes.error("El numero de IDENTIFICACION DEL PROVEEDOR PARA REEMBOLSO [%s] no es valido para el TIPO [%s].", valor, infoTransaccion.getCodigoIdentificacion());
            }

            //Tipo de comprobante de venta por reembolso
            valor = reembolso.getValorIndividual("tipoComprobanteReemb");
            if (infoTransaccion != null && !catalogo.existeComprobanteCompra(valor, infoTransaccion.getCodigoSecuencTrans())) {
                mensajes.error("El TIPO DE COMPROBANTE PARA REEMBOLSO del proveedor [%s] no es correcto.", valor);
            }

            // Fecha de emisión de comprobante de venta por reembolso              
            valor = reembolso.getValorIndividual("fechaEmisionReemb");
            validarFechaEmisionComprobanteVentaReembolso(valor, fechaEmision, mensajes);

            valor = reembolso.getValorIndividual("baseImponibleReemb");
            // Amount fields are parsed directly, so a missing or non-numeric value throws out of
            // this method instead of being recorded as a message.
            BigDecimal baseImp0Reembolso = new BigDecimal(valor);

            valor = reembolso.getValorIndividual("baseImpGravReemb");
            BigDecimal baseImpValReembolso = new BigDecimal(valor);

            valor = reembolso.getValorIndividual("baseNoGraIvaReemb");
            BigDecimal baseImpNoIva = new BigDecimal(valor);

            sumaBases = BigDecimal.ZERO.add(baseImp0Reembolso).add(baseImpValReembolso).add(baseImpNoIva);

            acumSumaBases = acumSumaBases.add(sumaBases);

            valor = reembolso.getValorIndividual("montoIceRemb");
            // The ICE limit includes the non-IVA base as well as the zero-rate and taxed bases.
            validarMontoICEReembolso(valor, sumaBases, mensajes);

            valor = reembolso.getValorIndividual("montoIvaRemb");
            validarMontoIVAReembolso(valor, baseImpValReembolso, mensajes);

            //Solo se debe hacer la comparación cuando se terminaron de leer todos los REEMBOLSOS de un COMPROBANTE DE VENTA
            if (cont == reembolsos.size()) {
                if (acumSumaBases.doubleValue() <= 0) {
                    mensajes.error("La sumatoria de los REEMBOLSOS del COMPROBANTE DE VENTA [%s], debe ser mayor a 0", compVenta);
                } else {
                    // Only a refund total above sumaCompra is reported; a total below or equal to
                    // it passes without any message.
                    if (acumSumaBases.compareTo(sumaCompra) == 1) {
                        // A small excess within the Constantes.CINCO range becomes a warning; a
                        // larger one becomes an error.
                        if (RangosNumericos.valorEnRango(acumSumaBases, sumaCompra, Constantes.CINCO)) {
                            mensajes.advertenciaLista(
                                    "reembolsos",
                                    "En el  COMPROBANTE DE VENTA [%s], la sumatoria de los campos de BASES IMPONIBLES [%s] no es igual a la suma de los REEMBOLSOS [%s]",
                                    compVenta,
                                    Constantes.FORMATO_DECIMAL.format(sumaCompra),
                                    Constantes.FORMATO_DECIMAL.format(acumSumaBases)
                            );
                        } else {
                            mensajes.error("La sumatoria de los campos de BASES IMPONIBLES TARIFA IVA 0, TARIFA IVA DIFERENTE 0  y NO OBJETO DE IVA [%s], para el COMPROBANTE DE VENTA [%s]   es diferente a la suma de los REEMBOLSOS [%s].", sumaCompra, compVenta, acumSumaBases);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses a strict after() comparison, so a refund voucher dated the same day as the sales
     * voucher is accepted.
     */
    private void validarFechaEmisionComprobanteVentaReembolso(String sFechaEmisionReembolso, Date fechaEmisionComprobanteVenta, AyudanteMensajes mensajes) {
        try {
            Date fechaEmisionReembolso = Constantes.FORMATO_FECHA.parse(sFechaEmisionReembolso);
            if (fechaEmisionReembolso.after(fechaEmisionComprobanteVenta)) {
                mensajes.error("La FECHA DE EMISION DEL COMPROBANTE DE VENTA PARA REEMBOLSO [%s] es posterior a la fecha de emision del COMPROBANTE DE VENTA [%s]",
                        sFechaEmisionReembolso, Constantes.FORMATO_FECHA.format(fechaEmisionComprobanteVenta));
            }
        } catch (ParseException e) {
            logger.error("Error al procesar la FECHA DE EMISION DEL COMPROBANTE DE VENTA PARA REEMBOLSO", e);
            mensajes.error("No fue posible procesar la FECHA DE EMISION DEL COMPROBANTE DE VENTA PARA REEMBOLSO.");
        }
    }

    private void validarMontoICEReembolso(String iceReembolso, BigDecimal sumaBases, AyudanteMensajes mensajes) {
        BigDecimal monto = new BigDecimal(iceReembolso);
        if (monto.compareTo(sumaBases) > 0) {
            mensajes.error("El MONTO DE ICE PARA REEMBOLSO reportado [%s] supera la suma de las BASES IMPONIBLES GRAVADAS CON IVA TARIFA 0 y DIFERENTE DE 0 [%s]", iceReembolso, Constantes.FORMATO_DECIMAL.format(sumaBases));
        }
    }

    /**
     * Checks run in order and the first match decides: an amount above the base is an error, a
     * null rate stops the checks, and an exact match is accepted. Otherwise the amount gets a
     * warning when it is in range and an error when it is not. Example: base 100 and rate 0.12
     * give 12.00; a reported 12 compares equal because compareTo ignores scale.
     */
    private void validarMontoIVAReembolso(String ivaReembolso, BigDecimal baseImpValReembolso, AyudanteMensajes mensajes) {
        BigDecimal ivaCalculado;
        BigDecimal monto = new BigDecimal(ivaReembolso);

        if (monto.compareTo(baseImpValReembolso) > 0) {
            mensajes.error("El MONTO DE IVA PARA REEMBOLSO reportado [%s] supera el valor de la BASE IMPONIBLE GRAVADA CON IVA DIFERENTE DE 0 [%s]", ivaReembolso, Constantes.FORMATO_DECIMAL.format(baseImpValReembolso));
        } else if (porcentajeIVA == null) {
            return;
        } else if (monto.compareTo((ivaCalculado = baseImpValReembolso.multiply(porcentajeIVA))) == 0) {
            return;
        } else if (RangosNumericos.valorEnRango(monto, ivaCalculado, Constantes.CINCO)) {
            mensajes.advertenciaLista("montoIvaRemb",
                    "El MONTO DE IVA PARA REEMBOLSO reportado [%s] no coincide con el esperado [%s]",
                    ivaReembolso, Constantes.FORMATO_DECIMAL.format(ivaCalculado));
        } else {
            mensajes.error("El MONTO DE IVA PARA REEMBOLSO reportado [%s] es incorrecto. Debería ser [%s]", ivaReembolso, Constantes.FORMATO_DECIMAL.format(ivaCalculado));
        }
    }
}
