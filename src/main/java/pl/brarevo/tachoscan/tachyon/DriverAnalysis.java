/*
 * Runs a driver availability analysis through the native library and turns its XML answer into a
 * JSON report. getDriverAnalysis builds a request naming the file and a date window and sends it
 * with option ScalanieOdczytowKierowcy, then adds a Samozatrudnienie element to the returned
 * Kierowca. It wraps that result in Analiza with cardNumber and sends it with option Dostepnosc.
 * The path helpers read the DaneDostepnosci node of that answer into a ReportBuilder,
 * NieodebrRekomp children become compensations, and times are converted to UTC with cardNumber as
 * the card serial. Both native calls share one TachyonLib and its token.
 */
package pl.brarevo.tachoscan.tachyon;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.eldatec.smartcardreader.report.ReportBuilder;

public final class DriverAnalysis {
	/**
	 * Concatenated as is into the request and passed as the card serial for every UTC conversion.
	 */
	public String cardNumber = "";
	public TachyonLib tachyon = new TachyonLib();

	/**
	 * Returns the first answer with the extra element, serialized without a declaration; any parse
	 * or transform error, including an empty answer after a failed authorization check, gives an
	 * empty string.
	 */
	private String addSelfEmployment(final String xmlData, final String value) {
        String options = "ScalanieOdczytowKierowcy";
        String result = tachyon.executeIfAuthorized(options, xmlData);

        String response;
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(result));
            Document document = documentBuilder.parse(is);
            document.getDocumentElement().normalize();

            Node driver = document.getElementsByTagName("Kierowca").item(0);

            NodeList ndList = driver.getChildNodes();

            Element element = document.createElement("Samozatrudnienie");
            Node str = document.createTextNode(value);
            element.appendChild(str);
            // item(4) counts every child node, text nodes included; with fewer than five children
            // it is null, and insertBefore then appends the element at the end.
            driver.insertBefore(element, ndList.item(4));

            DOMSource domSource = new DOMSource(document);

            StringWriter stringWriter = new StringWriter();
            StreamResult sr = new StreamResult(stringWriter);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            // The result is embedded inside <Kierowcy>, so it carries no XML declaration.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(domSource, sr);

            response = stringWriter.toString();

        } catch (ParserConfigurationException | SAXException | TransformerException | IOException e) {
            response = "";
        }

		return response;
	}

	/**
	 * Gives "" for a null node or a missing attribute, so callers can pass lookup results straight
	 * in.
	 */
	private static String getAttribute(final Node node, final String name) {
        String result;

        if (node == null) {
            result = "";
        } else {
            Node n = node.getAttributes().getNamedItem(name);
            result = (null == n ? "" : n.getNodeValue());
        }
        return result;
    }


	private static String getAttributeByPath(final Node n, final String path, final String attributeName) {
		return getAttribute(findNodeByPath(n, path), attributeName);
	}

	/**
	 * Builds one entry for each direct child named NieodebrRekomp, in document order; other
	 * children are skipped.
	 */
	private JSONArray buildCompensations(final Node xmlData) {
        JSONArray compensations = new JSONArray();
        Node child;
        NodeList childNodes = xmlData.getChildNodes();

        for (int j = 0, length = childNodes.getLength(); j < length; j++) {
            child = childNodes.item(j);
            if (child.getNodeName().equals("NieodebrRekomp")) {
                ReportBuilder rb = new ReportBuilder();

                final String dniu = tachyon.convertToUtc(cardNumber, getAttribute(child, "do_kiedy"));
                final String ile = getAttribute(child, "ile");

                rb.putDuration("amount", ile);
                rb.putDateTime("date", dniu);

                // dniu is parsed and the rest times are formatted with the same default time zone,
                // so the two steps agree.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date;

                try {
                    long time = sdf.parse(dniu).getTime();
                    // time is the moment ile minutes before dniu, and each rest value lies 9, 11,
                    // 24 or 45 hours before that; dniu at 10:46:00 with ile 90 gives time
                    // 09:16:00, rest9 00:16:00 the same day, rest11 22:16:00 the day before,
                    // rest24 09:16:00 the day before and rest45 12:16:00 two days before.
                    time -= Integer.parseInt(ile) * 60 * 1000;

                    date = new Date(time - 9 * 60 * 60 * 1000);
                    String rest9 = sdf.format(date);

                    date = new Date(time - 11 * 60 * 60 * 1000);
                    String rest11 = sdf.format(date);

                    date = new Date(time - 24 * 60 * 60 * 1000);
                    String rest24 = sdf.format(date);

                    date = new Date(time - 45 * 60 * 60 * 1000);
                    String rest45 = sdf.format(date);

                    rb.putDateTime("rest9", rest9);
                    rb.putDateTime("rest11", rest11);
                    rb.putDateTime("rest24", rest24);
                    rb.putDateTime("rest45", rest45);
                } catch (ParseException ignored) {
                    // ignore errors
                }

                // A date that fails to parse still yields an entry with amount and date; only the
                // rest fields are missing.
                compensations.put(rb.root);
            }
        }
        return compensations;
    }

    /**
     * Left-pads with zeros to two characters: "5" becomes "05", and longer strings are returned
     * unchanged.
     */
    private static String padTwoDigits(String str) {
        while (str.length() < 2) {
            str = '0' + str;
        }
        return str;
    }

    /**
     * Returns the node's value only when it has exactly one child, normally its text; no node, no
     * child or several children give "".
     */
    private static String getTextByPath(final Node node, final String path) {
        Node n = findNodeByPath(node, path);
        String result;

        if (null == n) {
            result = "";
        } else {
            NodeList childNodes = n.getChildNodes();
            result = 1 == childNodes.getLength() ? childNodes.item(0).getNodeValue() : "";
        }
        return result;
    }

    /**
     * Walks a path such as "A>B>C" one level per segment, taking at each level the first child
     * whose name matches; an empty path returns the start node, and any unmatched segment returns
     * null.
     */
    private static Node findNodeByPath(final Node xmlData, final String path) {
		Node node = xmlData;
		if (!path.isEmpty()) {
			String[] pathSeq = path.split(">");
            search:
            while (0 != pathSeq.length) {
                final NodeList childNodes = node.getChildNodes();
                String pathItem = pathSeq[0];
                for (int j = 0; j < childNodes.getLength(); j++) {
                    node = childNodes.item(j);
                    if (node.getNodeName().equals(pathItem)) {
                        // Drops the matched segment and restarts the outer loop from the matched
                        // child; the loop ends when no segment is left.
                        pathSeq = Arrays.copyOfRange(pathSeq, 1, pathSeq.length);
                        continue search;
                    }
                }
                return null;
            }
		}
		return node;
	}

	public final JSONObject getDriverAnalysis(final String fileName) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());

		// & is replaced first so that the ampersands added by the later replacements are not
		// escaped a second time, which keeps the name usable inside the double-quoted source
		// attribute.
		String xmlData = "<File source=\"" + fileName.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\" />\n";

		// DataDo is tomorrow; the next step goes back 60 days from there, so DataOd is 59 days
		// before today.
		calendar.add(Calendar.DATE, 1);
		xmlData += "<DataDo>" + new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()) + "</DataDo>\n";

		calendar.add(Calendar.DATE, -1 * (28 * 2 + 4)); // two 28-day periods plus 4 days back
		xmlData += "<DataOd>" + new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()) + "</DataOd>\n";

		// uzupełnianie zwracanych danych - samozatrudnienie jest "0"
		xmlData = addSelfEmployment(xmlData, "0");

        // cardNumber sits between <Analiza> and <Kierowcy> exactly as given, and if
        // addSelfEmployment returned "" the Kierowcy element is empty.
        String result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<Analiza>" + cardNumber + "<Kierowcy>" + xmlData + "</Kierowcy></Analiza>";

        // wysłanie do muła i wyjęcie odpowiedzi
        String options = "Dostepnosc";

        result = tachyon.executeIfAuthorized(options, result);

        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(result));
            Document document = documentBuilder.parse(is);
            document.getDocumentElement().normalize();

            // Takes the first Analiza element of the second answer; an empty or unparsable answer
            // has already left through the SAXException path and returned null.
            Node driverAnalysis = document.getElementsByTagName("Analiza").item(0);

            Node driverNode = findNodeByPath(driverAnalysis, "Kierowcy>Kierowca>DaneWyjsciowe>DaneDostepnosci");
            JSONObject retVal;

            try  {
                // Values are read as text or attributes below driverNode; a missing child element
                // yields "" rather than an exception.
                final String timeLeftToRest = getTextByPath(driverNode, "AktualnyCzasOdpoczynku");
                ReportBuilder report = new ReportBuilder();

                report.putDuration("drive.continous.left", getTextByPath(driverNode, "PozostalyCzasJazdyBezPrzerwy"));
                // The allowed values 270, 2 and 3 are constants in this method; only the matching
                // left values come from the answer.
                report.putDuration("drive.continous.allowed", "270");

                {
                    String driveTimeLeft = getTextByPath(driverNode, "PozostalyCzasJazdyDziennej");
                    String driveTimeNorm = getAttributeByPath(driverNode,
                                        "PozostalyCzasJazdyDziennej", "norma");

                    report.putDuration("drive.day.left", driveTimeLeft);
                    report.putDuration("drive.day.allowed", driveTimeNorm);
                    {
                        String count = getTextByPath(driverNode, "PozostalePrzedluzeniaJazdyDziennej");
                        report.putValue("drive.extensions.left", count, count);

                        count = "2";
                        report.putValue("drive.extensions.allowed", count, count);
                    }
                }
                report.putDuration("drive.week.left", getTextByPath(driverNode, "PozostalyCzasJazdyWTygodniu"));
                report.putDuration("drive.week.allowed", getAttributeByPath(driverNode,
                        "PozostalyCzasJazdyWTygodniu", "norma"));

                report.putHours("rest.hour.allowed", getAttributeByPath(driverNode,
                        "CzasRozpoczeciaOdpoczDzien", "norma"));

                {
                    String timeOfLastRestPeriodStart = getTextByPath(driverNode, "CzasRozpoczeciaOdpoczDzien");
                    // Rest start times are converted with the card-specific offset before they are
                    // stored.
                    timeOfLastRestPeriodStart = tachyon.convertToUtc(cardNumber, timeOfLastRestPeriodStart);
                    report.putDateTime("rest.day.begin", timeOfLastRestPeriodStart);
                    String timeOfLastWeeklyRest = getTextByPath(driverNode, "CzasRozpoczeciaOdpoczTyg");
                    timeOfLastWeeklyRest = tachyon.convertToUtc(cardNumber, timeOfLastWeeklyRest);
                    report.putDateTime("rest.week.begin", timeOfLastWeeklyRest);
                }
                report.putHours("rest.week.allowed", getAttributeByPath(driverNode,
                        "CzasRozpoczeciaOdpoczTyg", "norma"));
                report.putDuration("rest.current.time", timeLeftToRest);

                {
                    String count = getTextByPath(driverNode, "PozostaleSkroceniaOdpoczDzien");
                    report.putValue("rest.reductions.left", count, count);

                    count = "3";
                    report.putValue("rest.reductions.allowed", count, count);
                }

                retVal = report.root;
                // The offset is taken for the current instant, so it reflects the device zone's
                // daylight state now, not at the rest times.
                long timestamp = System.currentTimeMillis();
                int tz = TimeZone.getDefault().getOffset(timestamp);

                JSONArray compensations = buildCompensations(driverNode);

                retVal.put("timestamp", timestamp);

                // The sign is split off first so that the hour and minute division works on a
                // positive value.
                boolean isNegative = tz < 0;
                if (isNegative) {
                    tz = -tz;
                }

                // 19800000 ms gives 330 min and "+05:30"; -18000000 gives "-05:00".
                tz = tz / 1000 / 60; // tz minutes as integer
                int hour = tz / 60; // get hours from tz
                int minutes = tz - (hour * 60);

                String tzStr = isNegative ? "-" : "+";
                tzStr += padTwoDigits(Integer.toString(hour));
                tzStr += ":" + padTwoDigits(Integer.toString(minutes));

                retVal.put("timezoneOffset", tzStr);

                retVal.put("compensations", compensations);
                retVal.put("compensationsCount", compensations.length());
            } catch (JSONException e) {
                // A JSON error drops the whole report and returns null, just as a parse failure of
                // the answer does below.
                retVal = null;
            }

            return retVal;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            return null;
        }
	}

	/**
	 * Empties the token that later native calls through tachyon receive.
	 */
	public final void clearToken() {
		tachyon.token = "";
	}
}
