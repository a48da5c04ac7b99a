package ec.gob.sri.anexo.ats.validacion;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.catalogo.UtilCatalogos;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;
import ec.gob.sri.anexo.ats.validacion.util.Constantes;
import ec.gob.sri.anexo.ats.validacion.util.RangosNumericos;
import ec.gob.sri.anexo.catalogo.api.excepciones.GetObjetoException;
import ec.gob.sri.anexo.catalogo.modelo.ItemConceptosRetencionValidacion;
import ec.gob.sri.anexo.texto.util.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ValidacionRetencionesCompras
{
    private static final Logger logger = Logger.getLogger(ValidacionRetencionesCompras.class);
    private final UtilCatalogos catalogo = UtilCatalogos.crearInstancia();
    private final int anioPeriodo;
    private final String sAnio;
    private final String sMes;
    private final Date fechaInicioPeriodo;
    private final Date fechaInicioSiguientePeriodo;

    public ValidacionRetencionesCompras(String anio, String mes, Date fechaInicioPeriodo, Date fechaInicioSiguientePeriodo)
    {
        anioPeriodo = Integer.parseInt(anio);
        sAnio = anio;
        sMes = mes;
        this.fechaInicioPeriodo = fechaInicioPeriodo;
        this.fechaInicioSiguientePeriodo = fechaInicioSiguientePeriodo;
    }

    public void validarRetenciones(List<UnidadInformacion> retenciones, AyudanteMensajes mensajes, BigDecimal sumaBases)
    {
        if(retenciones == null || retenciones.isEmpty())
        {
            return;
        }

        boolean porcentajeValido = false;
        String valor;
        ItemConceptosRetencionValidacion infoRetencion = null;
        BigDecimal baseImponible;
        BigDecimal sumaBasesAIR = BigDecimal.ZERO;
        BigDecimal porcentaje;

        for (UnidadInformacion retencion : retenciones)
        {
            String codigoRetencion = retencion.getValorIndividual("codRetAir");

            //Validar el concepto de retención en la fuente de IR
            try
            {
                infoRetencion = catalogo.obtenerRetencion(codigoRetencion, sMes, sAnio);
            }
            catch(GetObjetoException e)
            {
                logger.error("Se ha producido un error determinar el CONCEPTO DE RETENCION EN LA FUENTE DE IMPUESTO A LA RENTA.", e);
                infoRetencion = null;
            }

            //Si la información de retención es inválida            
            if(infoRetencion == null)
            {
                mensajes.error("El CONCEPTO DE RETENCION EN LA FUENTE DE IMPUESTO A LA RENTA reportado [%s] no es valido.", codigoRetencion);
            }

            //Validar Base Imponible AIR
            valor = retencion.getValorIndividual("baseImpAir");
            baseImponible = new BigDecimal(valor);
            sumaBasesAIR = sumaBasesAIR.add(baseImponible);

            //Validar porcentaje AIR
            valor = retencion.getValorIndividual("porcentajeAir");
            porcentaje = new BigDecimal(valor);
            porcentajeValido = validarPorcentajeAIR(valor, porcentaje, infoRetencion, mensajes, codigoRetencion);

            //Validar monto de retencion
            valor = retencion.getValorIndividual("valRetAir");
            validarMontoRetencionRenta(valor, porcentajeValido, baseImponible, porcentaje, mensajes);

            //A partir de 2013 se validan 3 campos adicionales para los codigos 345 o 346:
            if(!fechaInicioPeriodo.before(Constantes.FECHA_2013_01_01.getTime()) && (Constantes.AIR_DIVIDENDOS_P_NAT_RESIDENTES.equals(codigoRetencion) || Constantes.AIR_DIVIDENDOS_SOC_PARAISO_FISCAL.equals(codigoRetencion) ))
            {
                //Fecha de pago de dividendos, campo obligatorio cuando el codigo de retenciones sea 345 o 346
                valor = retencion.getValorIndividual("fechaPagoDiv");
                validarFechaPagoDividendo(valor, mensajes);

                //Monto de IR pagado por la sociedad correspondiente al dividendo, campo obligatorio cuando el código de retenciones sea 345 o 346
                valor = retencion.getValorIndividual("imRentaSoc");
                validarIRPagadoSociedadDividendo(valor, baseImponible, mensajes);

                //Año en que se generaron UT atribuibles al dividendo, obligatorio cuando el código de retenciones sea 345 o 346, debe ser menor o igual al anio del periodo evaluado
                valor = retencion.getValorIndividual("anioUtDiv");
                validarAnioGeneracionUtilidadesDividendo(valor, mensajes);
            }
        }

        //Al final, validar la suma de bases imponibles:
        validarSumaBasesImponibles(sumaBases, sumaBasesAIR, mensajes);
    }

    private boolean validarPorcentajeAIR(String sPorcentaje, BigDecimal porcentaje,
            ItemConceptosRetencionValidacion infoRetencion, AyudanteMensajes mensajes, String codigoRetencion)
    {
        if(infoRetencion == null)
        {
            return false;
        }

        boolean porcentajeValido;

        //Si el concepto de retención tiene porcentaje libre, el valor reportado es válido sin restricción alguna
        if(Constantes.MARCA_PORCENTAJE_AIR_LIBRE.equals(infoRetencion.getMarcaPorcentajeLibre()))
        {
            porcentajeValido = true;
        }
        else
        {
            BigDecimal porcentajeEsperado = new BigDecimal(Constantes.FORMATO_DECIMAL.format(infoRetencion.getPorcentaje()));
            porcentajeValido = porcentaje.compareTo(porcentajeEsperado) == 0;

            //El porcentaje reportado debe coincidir con el valor esperado para el concepto de retención
            if(!porcentajeValido)
            {
                mensajes.error(
                    "Para el CODIGO RETENCION  [%s] El PORCENTAJE DE RETENCION EN LA FUENTE DE IMPUESTO A LA RENTA reportado [%s]  no es el esperado para el periodo declarado [%s], [%s/%s].",
                    codigoRetencion, sPorcentaje, Constantes.FORMATO_DECIMAL.format(porcentajeEsperado), sAnio, sMes);
            }
        }

        return porcentajeValido;
    }

    private void validarMontoRetencionRenta(String valor, boolean porcentajeValido, BigDecimal baseImponible, BigDecimal porcentaje,
        AyudanteMensajes mensajes)
    {
        BigDecimal valorRetencion = new BigDecimal(valor);

        //El valor de retencion de IR no puede ser mayor a base imponible
        if(valorRetencion.compareTo(baseImponible) > 0)
        {
            mensajes.error("El MONTO DE RETENCION DE RENTA [%s] excede el valor reportado como BASE IMPONIBLE DE RENTA [%s]", valor,
                Constantes.FORMATO_DECIMAL.format(baseImponible));
        }

        //Si el porcentaje de retencion fue válido debemos validar el monto
        if(porcentajeValido)
        {
            BigDecimal retencionCalculada = baseImponible.multiply(porcentaje.divide(Constantes.CIEN)).setScale(2, RoundingMode.HALF_EVEN);

            if(valorRetencion.compareTo(retencionCalculada) != 0)
            {
                if(RangosNumericos.valorEnRango(valorRetencion, retencionCalculada, Constantes.CINCO))
                {
                    mensajes.advertenciaLista("valRetAir", "El MONTO DE RETENCION DE RENTA reportado [%s] es diferente al esperado [%s].", valor,
                        Constantes.FORMATO_DECIMAL.format(retencionCalculada));
                }
                else
                {
                    mensajes.error("El MONTO DE RETENCION DE RENTA reportado [%s] no coincide con el esperado [%s]", valor, Constantes.FORMATO_DECIMAL.format(retencionCalculada));
                }
            }
        }
    }

    private void validarFechaPagoDividendo(String fechaPago, AyudanteMensajes mensajes)
    {
        //Fecha de pago de dividendos, obligatorio cuando el codigo de retenciones sea 345 o 346
        if(StringUtil.isNullOrEmpty(fechaPago))
        {
            mensajes.error("Debe reportar la FECHA DE PAGO DEL DIVIDENDO para una retencion con codigo 345 o 346.");
            return;
        }

        //Formato válido
        try
        {
            Date fechaPagoDividendo = Constantes.FORMATO_FECHA.parse(fechaPago);

            if(!fechaPagoDividendo.before(fechaInicioSiguientePeriodo))
            {
                mensajes.error("La FECHA DE PAGO DEL DIVIDENDO reportada para una retencion con codigo 345 o 346 [%s], es posterior al periodo reportado [%s/%s].",
                    fechaPago, sAnio, sMes);
            }
        }
        catch(ParseException e)
        {
            logger.error("Error al procesar la FECHA DE PAGO DEL DIVIDENDO", e);
            mensajes.error("No fue posible procesar la FECHA DE PAGO DEL DIVIDENDO.");
        }
    }

    private void validarIRPagadoSociedadDividendo(String montoIR, BigDecimal baseImponible, AyudanteMensajes mensajes)
    {
        //Monto de IR pagado por la sociedad correspondiente al dividendo
        //La ausencia del campo genera error en caso de retenciones con codigo 345 o 346
        if(StringUtil.isNullOrEmpty(montoIR))
        {
            mensajes.error(
                "Debe reportar el MONTO DE IR PAGADO POR LA SOCIEDAD CORRESPONDIENTE AL DIVIDENDO para una retencion con codigo 345 o 346.");
        }
        else
        {
            //Será advertencia si base imponible es menor al IR del dividendo
            BigDecimal montoIRDividendo = new BigDecimal(montoIR);

            // si el monto de IR del dividendo es mayor a la base imponible (BigDecimal)
            if(montoIRDividendo.compareTo(baseImponible) > 0)
            {
                mensajes.advertenciaLista("air",
                    "El MONTO DE IR PAGADO POR LA SOCIEDAD CORRESPONDIENTE AL DIVIDENDO [%s] excede el monto de BASE IMPONIBLE DE RENTA [%s] para una retencion con codigo 345 o 346.",
                    montoIR, Constantes.FORMATO_DECIMAL.format(baseImponible));
            }
        }
    }

    private void validarAnioGeneracionUtilidadesDividendo(String anio, AyudanteMensajes mensajes)
    {
        //Año en que se generaron UT atribuibles al dividendo debe ser menor o igual al anio del periodo evaluado
        //La ausencia del campo genera error en caso de retenciones con codigo 345 o 346

        if(StringUtil.isNullOrEmpty(anio))
        {
            mensajes.error(
                "Debe reportar el ANIO EN QUE SE GENERARON UTILIDADES ATRIBUIBLES AL DIVIDENDO para una retencion con codigo 345 o 346.");
        }
        else
        {
            //El valor del campo debe ser menor o igual al periodo declarado
            int anioDividendo = Integer.parseInt(anio);

            if(anioDividendo > anioPeriodo)
            {
                mensajes.error(
                    "El ANIO EN QUE SE GENERARON UTILIDADES ATRIBUIBLES AL DIVIDENDO reportado para una retencion con codigo 345 o 346 [%s], es posterior al periodo reportado [%s/%s]",
                    anio, sAnio, sMes);
            }
        }
    }

    private void validarSumaBasesImponibles(BigDecimal sumaBases, BigDecimal sumaBasesAIR, AyudanteMensajes mensajes)
    {
        if(sumaBases.compareTo(sumaBasesAIR) != 0)
        {
            mensajes.advertenciaLista(
                "air",
                "La sumatoria de los campos de BASES IMPONIBLES TARIFA IVA 0, TARIFA IVA DIFERENTE 0 y NO OBJETO DE IVA [%s] es diferente a" +
                    " la suma de BASES IMPONIBLES DE RETENCIONES EN LA FUENTE DE IMPUESTO A LA RENTA [%s].",
                Constantes.FORMATO_DECIMAL.format(sumaBases), Constantes.FORMATO_DECIMAL.format(sumaBasesAIR));
        }
    }
}
