/*
 * Serves operator messages between API callers and job persistence: it reads one or all messages,
 * stores new ones and records operator replies. Each public method that reaches storage creates
 * its own persistence service, so no state is shared between calls. Stored records are turned into
 * response objects whose timestamps are formatted strings. Incoming requests are turned into
 * stored records stamped with the current time. Listing returns an empty list unless the DB object
 * store is enabled in config, and a reply first reads the stored message so its original fields
 * survive the update.
 */
package com.welbenex.api.impl;

import com.welbenex.api.dto.files.OperatorMessageResponseDTO;
import com.welbenex.api.dto.files.PostOperatorMessageDTO;
import com.welbenex.api.dto.files.ReplyOperatorMessageDTO;
import com.welbenex.api.services.OperatorMessageService;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.persistence.JobPersistenceService;
import com.welbenex.persistence.JobPersistenceServiceImpl;
import com.welbenex.persistence.dto.OperatorMessageDTO;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OperatorMessageServiceImpl implements OperatorMessageService {

	@Override
	public OperatorMessageResponseDTO getByOperatorMessageId(Integer operatorMessageId) throws SQLException {
		JobPersistenceService persistenceService = new JobPersistenceServiceImpl();
		OperatorMessageDTO operatorMessage = persistenceService.getOperatorMessage(operatorMessageId);
		// If persistence returns null, the result is null, since toDto passes null through.
		return toDto(operatorMessage);
	}

	@Override
	public List<OperatorMessageResponseDTO> listOperatorMessages() throws SQLException {
		// Starting from an empty list means a disabled object store yields an empty result rather
		// than null.
		List<OperatorMessageDTO> operatorMessages = new ArrayList<>();
		if (EBPConfig.isDBObjectStoreEnabled()) {
			// DB object store is enabled so get the list from persistence storage
			JobPersistenceService persistenceService = new JobPersistenceServiceImpl();
			operatorMessages = persistenceService.getAllOperatorMessages();
		}
		return toDtoList(operatorMessages);
	}

	@Override
	public long postOperatorMessage(PostOperatorMessageDTO postOperatorMessage) throws SQLException {
		JobPersistenceService persistenceService = new JobPersistenceServiceImpl();
		long generatedId = persistenceService.storeOperatorMessage(toDto(postOperatorMessage));
		// A generated id of 0 is treated as a failed insert and raised as IllegalArgumentException
		// instead of being returned.
		if(generatedId == 0) {
			throw new IllegalArgumentException("Operator message could not be saved.");
		}
		return generatedId;
	}

	@Override
	public long replyOperatorMessage(ReplyOperatorMessageDTO replyOperatorMessage) throws SQLException {
		// Both the id and the response are required, and either one missing raises
		// IllegalArgumentException before any storage access.
		if(replyOperatorMessage.getOperatorMessageId() != null && 
				replyOperatorMessage.getOperatorResponse() != null) {
			JobPersistenceService persistenceService = new JobPersistenceServiceImpl();
			OperatorMessageDTO operatorMessage = persistenceService.getOperatorMessage(replyOperatorMessage.getOperatorMessageId());
			if(operatorMessage != null) {
				// The update record is rebuilt from the stored one, so job, content, codes and
				// original timestamp are kept while the response and a new response timestamp are
				// set.
				persistenceService.updateOperatorMessage(toDto(operatorMessage, replyOperatorMessage.getOperatorResponse()));
				return operatorMessage.getGeneratedID();
			}else {
				throw new IllegalArgumentException("Operator message could not be found with give id "+replyOperatorMessage.getOperatorMessageId()+".");
			}
		}else {
			throw new IllegalArgumentException("Operator message id or operator response is missing.");
		}
	}
	
	private List<OperatorMessageResponseDTO> toDtoList(List<OperatorMessageDTO> operatorMessages){
		List<OperatorMessageResponseDTO> dtoList = new ArrayList<>(); 
		for (OperatorMessageDTO operatorMessageDTO : operatorMessages) {
			OperatorMessageResponseDTO dto = toDto(operatorMessageDTO);
			dtoList.add(dto );
		}
		return dtoList ;
	}
	
	private OperatorMessageResponseDTO toDto(OperatorMessageDTO operatorMessageDTO) {
		if(operatorMessageDTO == null) {
			return null;
		}
		OperatorMessageResponseDTO dto = new OperatorMessageResponseDTO();
		dto.setOperatorMessageId(operatorMessageDTO.getGeneratedID());
		dto.setJobId(operatorMessageDTO.getJobId());
		dto.setMessageContent(operatorMessageDTO.getMessageContent());
		dto.setOperatorResponse(operatorMessageDTO.getOperatorResponse());
		// A fresh SimpleDateFormat per call avoids sharing that non-thread-safe class; the pattern
		// puts the day first and uses a 24-hour clock.
		SimpleDateFormat dateFormat = new SimpleDateFormat( "dd-MM-yyyy HH:mm:ss");
		// Null timestamps stay null, so an unanswered message carries no response timestamp
		// string.
		dto.setMessageTimestamp(operatorMessageDTO.getMessageTimestamp() == null ? null : dateFormat.format(operatorMessageDTO.getMessageTimestamp()));
		dto.setResponseTimestamp(operatorMessageDTO.getResponseTimestamp() == null ? null : dateFormat.format(operatorMessageDTO.getResponseTimestamp()));
		dto.setDescriptorCode(operatorMessageDTO.getDescriptorCode());
		dto.setRoutingCode(operatorMessageDTO.getRoutingCode());
		dto.setShouldReply(operatorMessageDTO.getShouldReply());
		return dto;
	}
		
	private OperatorMessageDTO toDto(PostOperatorMessageDTO postOperatorMessage) {
		if(postOperatorMessage == null) {
			return null;
		}
		// A new message has no response or response timestamp yet, and its message timestamp is
		// the current time.
		OperatorMessageDTO dto = new OperatorMessageDTO(postOperatorMessage.getJobId(), 
				postOperatorMessage.getMessageContent(), null, new Date(), null, postOperatorMessage.getDescriptorCode(),
				postOperatorMessage.getRoutingCode(), postOperatorMessage.getShouldReply());
		return dto;
	}
	
	private OperatorMessageDTO toDto(OperatorMessageDTO operatorMessage, String operatorResponse) {
		if(operatorMessage == null) {
			return null;
		}
		OperatorMessageDTO dto = new OperatorMessageDTO(operatorMessage.getJobId(), 
				operatorMessage.getMessageContent(), operatorResponse, operatorMessage.getMessageTimestamp(), 
				new Date(), operatorMessage.getDescriptorCode(), operatorMessage.getRoutingCode(), 
				operatorMessage.getShouldReply());
		// The id is set directly because the constructor takes none; the update record needs it to
		// refer to the stored message.
		dto.generatedID = operatorMessage.getGeneratedID();
		return dto;
	}
}
