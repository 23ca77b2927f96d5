/*
 * Writes discovery reports as CSV files in the context's reports folder and returns a /report URL
 * with the file name and the URL-encoded download name. The terms report writes one row per term
 * with its concept, group and total frequency, plus one column per document when the context names
 * no single document. The themes report writes one row per group with its term count and
 * frequency. Both reports read their data as JSON from TermListManager and encode the file in
 * Cp1252.
 */
package com.calvitra.report.csv;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.common.collect.ObjectArrays;
import com.calvitra.documentstore.DocumentStore;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.report.TermListManager;
import com.calvitra.report.excel.model.dto.context.ReportContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CsvReportGenerator {
    
	/**
	 * Folder mode applies when no documentId parameter is given; docSetId must hold an integer, or
	 * parseInt throws NumberFormatException.
	 */
	public String generateDiscoveryTermsCsv(ReportContext reportContext, String reportFileName) throws IOException, SQLException {
		File reportFile = getReportFile(reportContext, "DiscoveryTerms");
		// OutputStreamWriter replaces characters that Cp1252 cannot encode rather than failing.
		try (CSVWriter csvWriter = new CSVWriter(new OutputStreamWriter(new FileOutputStream(reportFile), "Cp1252"));){
			int folderId = Integer.parseInt(reportContext.getParameter("docSetId"));
			boolean isFolderTerms = reportContext.getParameter("documentId") == null;
			List<String> docIds = new ArrayList<>();
			List<String> docNames = new ArrayList<>();
			if(isFolderTerms){
				DocumentStore docStore = new DocumentStore(folderId);
				List<VTDocument> docs = docStore.getDocumentsInFolder(folderId);
				for(VTDocument doc : docs){
					docNames.add(doc.getName());
					// docNames and docIds are filled in the same order, so each header column
					// lines up with the "<id>-Occurences" key later read from every term.
					docIds.add(doc.getId() + "-Occurences");
				}
			}
			String[] headerLine = {"Concept", "Group", "Frequency"};
			// The header is the three fixed columns followed by one column per document name.
			csvWriter.writeNext(ObjectArrays.concat(headerLine, docNames.toArray(new String[0]), String.class));
			
			TermListManager manager = new TermListManager(reportContext.getUserName());
			JSONObject json = new JSONObject(manager.getTerms(reportContext));
			JSONArray terms = json.getJSONArray("Terms");
			for(int i=0; i < terms.length(); i++){
				JSONObject nextTerm = terms.getJSONObject(i);
				String[] nextConceptLine = {nextTerm.getString("Text"), nextTerm.getString("GroupByWord"), nextTerm.getInt("Occurences") + ""};
				List<String> docFrequencies = new ArrayList<>();
				if(isFolderTerms){
					for(String docId : docIds){
						String docFrequency = nextTerm.has(docId) ? nextTerm.getString(docId) : "";
						// Only the part before the first comma is kept, so "4,12" gives "4"; a
						// missing key yields "" and an empty cell.
						docFrequencies.add(docFrequency.split(",")[0]);
					}
				}
				csvWriter.writeNext(ObjectArrays.concat(nextConceptLine, docFrequencies.toArray(new String[0]), String.class));
			}
			csvWriter.flush();
			return "/report?filename=" + reportFile.getName() + "&downloadFilename="+ URLEncoder.encode(reportFileName, StandardCharsets.UTF_8);
		}catch(Exception e){
			log.debug("Error generating discovery terms CSV", e);
			throw e;
		}
	}
	
	/**
	 * One row per group: the name, the number of terms in the group, and the group's occurrences.
	 */
	public String generateDiscoveryThemesCSV(ReportContext reportContext, TermListManager manager) throws IOException, SQLException {

        // The temp file is created before any JSON is read, so a later failure leaves an empty
        // file in the reports folder.
        File reportFile = getReportFile(reportContext, "DiscoveryThemes");
        String reportFileName = getReportFileName(reportContext);
        String groupsJSON = manager.getGroups(reportContext);
        JSONArray groupsArray = new JSONObject(groupsJSON).getJSONArray("GroupSummaries");
        List<String> groupNames = getGroupNames(groupsArray);
        // The group names are added to the context before getTerms is called, so the terms request
        // receives them.
        reportContext.addParameterValues("groupNames", groupNames.toArray(new String[0]));
        String termsJSON = manager.getTerms(reportContext);

        List<String[]> lines = new ArrayList<>();
        for (int i = 0; i < groupsArray.length(); i++) {
            String[] line = new String[3];
            JSONObject objInArray = (JSONObject) groupsArray.get(i);
            String groupName= (String) objInArray.get(TermListManager.GROUP_NAME);
            JSONArray termsArray = new JSONObject(termsJSON).getJSONArray("Terms");
            int termCount = getTermCount(groupName, termsArray);
            line[0] = groupName;
            line[1] = Integer.toString(termCount);
            // The cast requires the group's occurrence count to be an integral JSON number.
            line[2] = Integer.toString((Integer) objInArray.get(TermListManager.OCCURENCES));
            lines.add(line);
        }

        try (CSVWriter csvWriter = new CSVWriter(new OutputStreamWriter(new FileOutputStream(reportFile), "Cp1252"))){
            String[] headerLine = {"Themes", "Items", "Frequency"};
            csvWriter.writeNext(headerLine);
            csvWriter.writeAll(lines);
            csvWriter.flush();
        }
        return "/report?filename=" + reportFile.getName() + "&downloadFilename="+ URLEncoder.encode(reportFileName, StandardCharsets.UTF_8);
    }
    private List<String> getGroupNames(JSONArray groupsArray){
        List<String> groupNames = new ArrayList<>();
        for (int i = 0; i < groupsArray.length(); i++) {
            JSONObject objInArray = (JSONObject) groupsArray.get(i);
            groupNames.add((String)objInArray.get(TermListManager.GROUP_NAME));
        }
        return groupNames;
    }
    /**
     * "All Themes" counts every term. Other groups count exact GroupByWord matches. An empty array
     * gives 0 in both cases.
     */
    private int getTermCount(String groupName, JSONArray termsArray) {
        // For example, group "Risk" over terms grouped Risk, Cost, Risk gives 2.
        int termCount =0;
        for (int i=0; i<termsArray.length(); i++) {
            JSONObject objInArray = (JSONObject) termsArray.get(i);
            String term = (String)objInArray.get("GroupByWord");
            if (groupName.equals("All Themes")) {
                termCount = termsArray.length();
                break;
            }
            if (groupName.equals(term)) {
                termCount++;
            }
        }
        return  termCount;
    }

	private String getReportFileName(ReportContext reportContext) {
		String docName = "";
				// isDocSet must be present, or equals throws NullPointerException; with docSet
				// "Contracts" the name is "Contracts Discovery Themes.csv".
				if(reportContext.getParameter("isDocSet").equals("false")){
					docName = reportContext.getParameter("doc");
				} else {
					docName = reportContext.getParameter("docSet");
				}
		return docName + " Discovery Themes" + ".csv";
	}
	
	/**
	 * mkdir creates only the last folder level, so its parent must already exist.
	 */
	private File getReportFile(ReportContext reportContext, String discoveryThemes) throws IOException {

		  String reportsFolder = reportContext.getReportsPath();
		  if (! new File(reportsFolder).exists()) {
		  	new File(reportsFolder).mkdir();
		  };
		  // createTempFile adds a unique part between the prefix and ".csv", so reports written at
		  // the same time do not overwrite each other; the prefix needs at least three characters.
		  File reportFile = File.createTempFile(discoveryThemes, ".csv", new File(reportsFolder));
		  return reportFile;
	}
}
